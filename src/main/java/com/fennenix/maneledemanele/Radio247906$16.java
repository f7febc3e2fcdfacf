package com.fennenix.maneledemanele;

/**
 * Fills the radio's track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Radio247906$16 implements TrackInfoCallback {
    final Radio247906 radio;
    final AudioItem item;

    Radio247906$16(Radio247906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();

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

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.stopRefreshAnimation();

        // Fields and views are updated first so the dialog opens with this item's data.
        radio.showDialog(2);
    }
}
