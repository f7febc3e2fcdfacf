/*
 * Callback that ends one AudioItem's tag lookup on a Radio247905. It closes dialog 3, clears
 * pendingTask and pendingItem, and writes the track-info fields. It then sets showingTrackInfo and
 * a scroll of 0 before opening dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247905_TrackInfoListener implements TrackInfoCallback {
    final Radio247905 owner;
    final AudioItem item;

    Radio247905_TrackInfoListener(Radio247905 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // All four tag fields are blanked first. A null info leaves them empty, and a non-null one
        // overwrites only artist, album and year.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        // The description comes from the item, whether or not track info arrived.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        // Every field is assigned before dialog 2 is shown.
        this.owner.showDialog(2);
    }
}
