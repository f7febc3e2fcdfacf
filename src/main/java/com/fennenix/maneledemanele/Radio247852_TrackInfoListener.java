/*
 * Turns the info lookup for one captured AudioItem into the dialog 2 display on the Radio247852
 * activity. onTrackInfo ends the pending request by nulling infoTask and pendingInfoItem, copies
 * title and description from the item and artist, album and year from the result, sets
 * showingTrackInfo and opens the dialog.
 */
package com.fennenix.maneledemanele;

// callback taking track info
final class Radio247852_TrackInfoListener implements TrackInfoCallback {
    
    final Radio247852 outer;
    final AudioItem item;
    
    Radio247852_TrackInfoListener(Radio247852 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // stop waiting spinner
        outer.removeDialog(3);
        
        // The pending task and item are cleared before the track fields are filled.
        outer.infoTask = null;
        outer.pendingInfoItem = null;

        outer.trackInfoTitle = item.title;
        // Without a result, artist, album and year are cleared so values from an earlier track do
        // not remain.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast status never comes from this callback, so it is always blank here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // The scroll position is reset only after every field is set, then shown.
        outer.trackInfoScrollY = 0;
        
        outer.showDialog(2);
    }
}
