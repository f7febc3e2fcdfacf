package com.fennenix.maneledemanele;

final class Radio247908_TrackInfoListener implements TrackInfoCallback {
  final Radio247908 radio;
  final AudioItem item;

  Radio247908_TrackInfoListener(Radio247908 paramRadio247908, AudioItem paramAudioItem) {
    this.radio = paramRadio247908;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (paramTrackInfo != null) {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, whatever the callback returns.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Every track-info field is assigned before showingTrackInfo is set and dialog 2 is shown.
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoScrollY = 0;
    this.radio.showDialog(2);
  }
}
