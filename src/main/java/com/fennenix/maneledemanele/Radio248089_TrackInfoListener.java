/*
 * Callback that writes the TrackInfo for one AudioItem into Radio248089's trackInfo fields. It
 * first removes dialog 3 and nulls trackInfoTask and pendingTrackInfoItem. It takes title and
 * description from the item and empties trackInfoShoutcast. It finishes by setting
 * showingTrackInfo, resetting trackInfoScrollY to 0 and calling showDialog(2).
 */
package com.fennenix.maneledemanele;

final class Radio248089_TrackInfoListener implements TrackInfoCallback {
	
	final Radio248089 radio;
	
	final AudioItem item;

	Radio248089_TrackInfoListener(final Radio248089 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
    	// When info is null, the artist, album and year are blanked so that values from an earlier
    	// track do not remain. All fields are set before updateTrackInfoViews.
    	radio.removeDialog(3);
    	radio.trackInfoTask = null;
    	radio.pendingTrackInfoItem = null;
    	radio.trackInfoTitle = item.title;
    	if (info != null) {
    		radio.trackInfoArtist = info.artist;
    		radio.trackInfoAlbum = info.album;
    		radio.trackInfoYear = info.year;
    	}
    	else {
    		// Empty strings are used rather than null for the blanked views.
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
