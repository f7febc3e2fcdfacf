package com.fennenix.maneledemanele;

final class Radio247904$16 implements TrackInfoCallback {
        final Radio247904 outer;
        final AudioItem item;
        Radio247904$16(final Radio247904 radio247904, final AudioItem i) { super(); outer = radio247904; item = i; }
        
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Title and description always come from the item. Artist, album and year are blank
            // when trackInfo is null. All fields are set before setTrackInfoText and showDialog.
            outer.removeDialog(3);
            outer.setTrackInfoViews();
            outer.trackInfoTitle = this.item.c;
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.c;
                outer.trackInfoAlbum = trackInfo.d;
                outer.trackInfoYear = trackInfo.e;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";               
            }
            
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.d;
            outer.setTrackInfoText();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }
