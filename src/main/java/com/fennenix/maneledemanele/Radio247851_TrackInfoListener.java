/*
 * Receives the info lookup for one captured AudioItem on the Radio247851 activity. onTrackInfo
 * drops pendingTask and pendingTrack, takes title and description from the item and the other tags
 * from the result, blanks the Shoutcast text, zeroes the scroll offset and opens dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247851_TrackInfoListener implements TrackInfoCallback {
	final Radio247851 radio;
	final AudioItem item;
	
	Radio247851_TrackInfoListener(Radio247851 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, never null.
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
		// Set after the fields are filled.
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
