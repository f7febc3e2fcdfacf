/*
 * Callback for a finished track-info lookup for one AudioItem on a Radio247846 screen. It first
 * closes dialog 3 and clears infoTask and trackInfoItem. It then writes the title and description
 * from the item and the artist, album and year from the TrackInfo, and finally shows dialog 2 with
 * the scroll reset.
 */
package com.fennenix.maneledemanele;

final class Radio247846_TrackInfoListener implements TrackInfoCallback {
    final Radio247846 radio;
    final AudioItem item;

    Radio247846_TrackInfoListener(Radio247846 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.infoTask = null;
        // Clearing infoTask and trackInfoItem before the fields are written leaves the screen with
        // no lookup marked as running.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year with empty strings rather than null. The
        // shoutcast field is always cleared, and showingTrackInfo is set before dialog 2 is shown.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // Reset to 0 so the dialog starts at the top rather than at the previous track's scroll
        // offset.
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
