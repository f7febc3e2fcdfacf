/*
 * Runs as a Runnable that opens dialog 2 on the Radio247852 activity for a captured AudioItem when
 * there are no looked-up details. It drops the infoTask and pendingInfoItem references and zeroes
 * trackInfoScrollY before the fields are written. showingTrackInfo is set only just before
 * showDialog.
 */
package com.fennenix.maneledemanele;

// handler to post track info on UI thread
final class Radio247852_ShowItemInfo implements Runnable {
    
    final Radio247852 outer;
    final AudioItem item;
    
    Radio247852_ShowItemInfo(Radio247852 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    // populate info box without track details
    @Override
    public final void run() {
        // Same dialog sequence as the track-info callback, but no lookup result is used.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoScrollY = 0;

        // Only title and description come from the item. The other fields are cleared so nothing
        // from an earlier track remains.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }   
}
