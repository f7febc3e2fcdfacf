/*
 * Runnable that presents one AudioItem without looked-up metadata. It removes dialog 3, nulls
 * infoTask and trackInfoItem so no lookup stays pending, and resets trackInfoScrollY to 0. It sets
 * showingTrackInfo only after every trackInfo field holds a value.
 */
package com.fennenix.maneledemanele;

final class Radio247908_ShowItemInfo implements Runnable {
  final Radio247908 radio;
  final AudioItem item;

  Radio247908_ShowItemInfo(Radio247908 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same result as a null callback: only the item's own title and description are filled, and
    // the other fields are blanked before dialog 2 opens.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoScrollY = 0;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
