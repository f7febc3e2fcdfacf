package com.fennenix.maneledemanele;

/**
 * Shows track info from item alone, with artist, album, year and Shoutcast left empty.
 */
final class Radio248088$17
  implements Runnable
{
  final Radio248088 radio;
  final AudioItem item;
  
  Radio248088$17(Radio248088 paramRadio248088, AudioItem paramAudioItem) {
    radio = paramRadio248088;
    item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio248088.access$5200(radio);
    Radio248088.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio248088.access$5000(radio);
    radio.showingTrackInfo = true;
    // Fields are filled before the dialog is shown, so it displays them.
    radio.showDialog(2);
  }
}
