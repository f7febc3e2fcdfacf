/*
 * Callback that ends one AudioItem's tag lookup on a Radio247903. It removes dialog 3, nulls
 * infoTask and gettingTrackInfo, writes the track fields, sets showingTrackInfo and
 * trackInfoScrollY, and opens dialog 2.
 */
package com.fennenix.maneledemanele;

/**
 * Fills the track info fields from info, or blanks them when it is null, then replaces dialog
 * 3 with dialog 2.
 */
final class Radio247903_TrackInfoListener implements TrackInfoCallback {

    final Radio247903 outer;

    final AudioItem item;

    Radio247903_TrackInfoListener(Radio247903 radio, AudioItem item) {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;
        // Title and description always come from the item, whatever info holds.
        outer.trackTitle = item.title;
        // trackShoutcast is set to an empty string on both branches, so it is always blank here.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
            outer.trackShoutcast = "";
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackShoutcast = "";
        }
        outer.trackDescription = item.description;
        // All fields are written before showDialog(2).
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
