/*
 * Runnable that shows dialog 2 for one AudioItem on a Radio247905 without a tag lookup. It removes
 * dialog 3, clears pendingTask and pendingItem, resets the scroll and fills the fields from the
 * item.
 */
package com.fennenix.maneledemanele;

final class Radio247905_ShowItemInfo implements Runnable {
    final Radio247905 owner;
    final AudioItem item;

    Radio247905_ShowItemInfo(Radio247905 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        // The tag fields are blanked so nothing from an earlier item stays.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
