/*
 * Success callback of a track-info lookup for one AudioItem. It removes dialog 3 and nulls
 * trackInfoTask and pendingTrackInfoItem, so the radio no longer holds a running lookup. It then
 * copies the item and the TrackInfo into the radio's trackInfo fields and opens dialog 2.
 */
package com.fennenix.maneledemanele;

/**
 * Callback for when track info has been loaded
 */
final class Radio247907_TrackInfoListener implements TrackInfoCallback {
	final Radio247907 radio;
	final AudioItem item;

	/**
	 * constructor
	 * 
	 * @param radio
	 *            radio for which the dialog is being shown
	 * @param item
	 *            audio item for which track info is being retrieved.
	 */
	Radio247907_TrackInfoListener(Radio247907 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Callback for when track info has been loaded
	 * 
	 * @param trackInfo
	 *            track info, or null if none was found
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// This is the fallback for every field the lookup did not supply.
		final String notAvailable = "";

		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo shows empty artist, album and year. Title and description always come
		// from item, and the shoutcast field is always empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = notAvailable;
			radio.trackInfoAlbum = notAvailable;
			radio.trackInfoYear = notAvailable;
		}
		radio.trackInfoShoutcast = notAvailable;
		radio.trackInfoDescription = item.description;
		// showingTrackInfo marks the dialog as open. The scroll offset restarts at 0 so the new
		// text is not shown at the previous item's position.
		radio.showingTrackInfo = true;
		radio.trackInfoScrollY = 0;
		// Every trackInfo field is assigned before the dialog is shown.
		radio.showDialog(2);
	}
}
