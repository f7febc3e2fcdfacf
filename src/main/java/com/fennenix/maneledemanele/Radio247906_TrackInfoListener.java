/*
 * Callback that turns the lookup result for one AudioItem into Radio247906's display fields and
 * then opens dialog 2. The title and description always come from the item given at construction.
 * Artist, album and year come from the TrackInfo, or become empty strings when it is null. It also
 * clears infoTask and pendingTrackInfoItem, so the radio no longer holds a running lookup, and
 * restarts trackInfoScrollY at 0.
 */
package com.fennenix.maneledemanele;

/**
 * Fills the radio's track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Radio247906_TrackInfoListener implements TrackInfoCallback {
    final Radio247906 radio;
    final AudioItem item;

    Radio247906_TrackInfoListener(Radio247906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingTrackInfoItem = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;

        // Fields are set first so the dialog opens with this item's data.
        radio.showDialog(2);
    }
}
