/*
 * Runs as a Runnable that opens dialog 2 on the Radio247849 activity for a captured AudioItem
 * without looked-up info. It closes dialog 3, drops pendingTask and pendingItem and zeroes
 * trackInfoScrollY before the fields are written.
 */
package com.fennenix.maneledemanele;

final class Radio247849_ShowItemInfo implements Runnable {

    final Radio247849 outer;
    final AudioItem item;

    Radio247849_ShowItemInfo(Radio247849 radio, AudioItem item)
    {
    	outer = radio;
    	this.item = item;
    }

    /**
     * Same dialog switch as the track info callback, but with no info: only title and description
     * come from the item.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // The Shoutcast text is blanked too, so no status from an earlier stream stays on screen.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
