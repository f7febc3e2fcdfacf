/*
 * Runnable that closes dialog 3, drops the pending lookup and opens dialog 2 showing only the
 * item's own title and description, with the scroll position reset to the top.
 */
package com.fennenix.maneledemanele;

final class Radio248091_ShowItemInfo implements Runnable {
    final Radio248091 radio;
    final AudioItem item;

    Radio248091_ShowItemInfo(Radio248091 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing both pending fields records that no lookup is waiting any more.
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoScrollY = 0;
        // Fallback that shows only the item's own title and description. All other fields are
        // cleared so no stale values remain.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Set before showDialog(2), as in the lookup callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
