/*
 * Runnable holding a Radio247904 and an AudioItem. Its run method removes dialog 3, nulls
 * trackInfoTask and trackInfoItem, writes the item's title and description into the track-info
 * fields and opens dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247904_ShowItemInfo implements Runnable {
        final Radio247904 outer;
        final AudioItem item;
        Radio247904_ShowItemInfo(Radio247904 radio, AudioItem audioItem) { super(); outer = radio; item = audioItem; }
        
        @Override
        public final void run() {
            // Fills the dialog from the item alone and leaves artist, album, year and shoutcast
            // blank. Here the scroll position is reset before the text is set.
            outer.removeDialog(3);
            // Nulling the task and the item here leaves no lookup recorded as pending.
            outer.trackInfoTask = null;
            outer.trackInfoItem = null;
            outer.trackInfoScrollY = 0;
            outer.trackInfoTitle = this.item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
