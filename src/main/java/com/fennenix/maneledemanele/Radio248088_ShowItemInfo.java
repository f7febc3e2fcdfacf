/*
 * A Runnable that ends a track-info request without metadata. It removes dialog 3, nulls
 * trackInfoTask and pendingTrackItem so the radio holds no running lookup, and restarts
 * trackInfoScrollY at 0 before setting showingTrackInfo.
 */
package com.fennenix.maneledemanele;

/**
 * Shows track info from item alone, with artist, album, year and Shoutcast left empty.
 */
final class Radio248088_ShowItemInfo
  implements Runnable
{
  final Radio248088 radio;
  final AudioItem item;
  
  Radio248088_ShowItemInfo(Radio248088 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoScrollY = 0;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    // Fields are filled before the dialog is shown, so it displays them.
    radio.showDialog(2);
  }
}
