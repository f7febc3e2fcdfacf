/*
 * Runnable used when an AudioItem is shown without a lookup result. It removes dialog 3 and nulls
 * trackInfoTask and gettingTrackInfoItem, so the radio no longer holds a pending lookup. It sets
 * showingTrackInfo right before dialog 2 opens with the fields it has just filled.
 */
package com.fennenix.maneledemanele;

/**
 * Shows the info dialog with only the item's own title and description, leaving the other fields
 * empty. Here the scroll position is reset before the fields are set.
 */
final class Radio248090_ShowItemInfo implements Runnable
{
   final Radio248090 radio;
   final AudioItem item;

   Radio248090_ShowItemInfo(Radio248090 radio, AudioItem item)
   {
       this.radio = radio;
       this.item = item;
   }

   @Override
   public final void run()
   {
       radio.removeDialog(3);
       radio.trackInfoTask = null;
       radio.gettingTrackInfoItem = null;
       radio.trackInfoScrollY = 0;
       radio.trackInfoTitle = item.title;
       radio.trackInfoArtist = "";
       radio.trackInfoAlbum = "";
       radio.trackInfoYear = "";
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       radio.showingTrackInfo = true;
       radio.showDialog(2);
   }
}
