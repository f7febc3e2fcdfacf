package com.fennenix.maneledemanele;

/**
 * Callback that finishes a tag lookup for one AudioItem on a Radio247904. It closes dialog 3,
 * clears trackInfoTask and trackInfoItem, fills the track-info fields, resets trackInfoScrollY to
 * 0 and opens dialog 2.
 */
final class Radio247904_TrackInfoListener implements TrackInfoCallback {
        final Radio247904 outer;
        final AudioItem item;
        Radio247904_TrackInfoListener(final Radio247904 radio, final AudioItem item) { super(); outer = radio; this.item = item; }
        
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Title and description always come from the item. Artist, album and year are blank
            // when trackInfo is null. All fields are set before showDialog.
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.trackInfoItem = null;
            outer.trackInfoTitle = this.item.title;
            // When info is present, artist, album and year are copied as given from the TrackInfo.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";               
            }
            
            // The shoutcast field is blank on both branches.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            outer.showingTrackInfo = true;
            outer.trackInfoScrollY = 0;
            outer.showDialog(2);
        }
    }
