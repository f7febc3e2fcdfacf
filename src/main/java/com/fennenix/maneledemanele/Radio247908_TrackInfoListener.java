/*
 * Callback that receives the TrackInfo for one AudioItem and writes it into Radio247908's
 * trackInfo fields. It first removes dialog 3 and nulls infoTask and trackInfoItem, so the radio
 * no longer records a lookup in progress. It takes title and description from the item, and ends
 * by resetting the scroll offset to 0 and opening dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247908_TrackInfoListener implements TrackInfoCallback {
  final Radio247908 radio;
  final AudioItem item;

  Radio247908_TrackInfoListener(Radio247908 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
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
