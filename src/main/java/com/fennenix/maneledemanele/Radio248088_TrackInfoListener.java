/*
 * Completion callback for a track-info lookup on one AudioItem. It nulls trackInfoTask and
 * pendingTrackItem and takes title and description from the item and artist, album and year from
 * the TrackInfo. It empties trackInfoShoutcast, then sets showingTrackInfo, resets
 * trackInfoScrollY to 0 and opens dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio248088_TrackInfoListener
  implements TrackInfoCallback
{
  final Radio248088 radio;
  final AudioItem item;
  
  Radio248088_TrackInfoListener(Radio248088 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.title;
    // With no track info, artist, album and year are set empty, so values from an earlier track
    // never carry over.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    radio.trackInfoScrollY = 0;
    radio.showDialog(2);
  }
}
