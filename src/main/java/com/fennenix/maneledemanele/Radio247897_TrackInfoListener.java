/*
 * Receives the outcome of a track-info lookup for one item and writes it into the track-info
 * fields of the Radio247897 instance it was built with. It then removes dialog 3 and shows dialog
 * 2, so those fields are what the user sees. Title and description always come from the item.
 * Artist, album and year come from the lookup, or are blanked when it returned null.
 */
package com.fennenix.maneledemanele;

final class Radio247897_TrackInfoListener implements TrackInfoCallback {
        final Radio247897 outer;
        final AudioItem item;

        Radio247897_TrackInfoListener(Radio247897 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown, so the two are never displayed
            // together.
            outer.removeDialog(3);
            // The finished lookup and its item are dropped from the outer instance before any
            // display field is written.
            outer.metadataTask = null;
            outer.selectedItem = null;
            outer.trackInfoTitle = item.title;

            // A null result clears artist, album and year, so values from an earlier item cannot
            // remain on screen.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }

            // The shoutcast field is always blanked for items.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.showingTrackInfo = true;
            outer.trackInfoScrollY = 0;
            outer.showDialog(2);
        }
    }
