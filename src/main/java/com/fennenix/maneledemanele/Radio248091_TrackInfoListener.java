/*
 * Callback for a TrackInfo lookup on one item: it closes dialog 3, ends the pending lookup, fills
 * the track info fields from the item and the result, and opens dialog 2 scrolled to the top.
 */
package com.fennenix.maneledemanele;

final class Radio248091_TrackInfoListener implements TrackInfoCallback {
    final Radio248091 radio;
    final AudioItem item;

    Radio248091_TrackInfoListener(Radio248091 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first, then the track info fields are refilled before dialog 2 is
        // shown.
        radio.removeDialog(3);
        // Clearing both pending fields records that the lookup has finished.
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // With no info, the fields are blanked so values from an earlier track are not shown.
        if (info != null) {
            // Single values may still be null, since RemoteInfoTask.readTags returns an object
            // when at least one of artist, album and year is set.
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for these items.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The flag is set before showDialog(2) so it is already true when the dialog is built.
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
