package com.fennenix.maneledemanele;

/**
 * Callback that finishes a track-info lookup for one AudioItem. It removes dialog 3, clears the
 * pending task and item, fills the track-info fields from the item and the TrackInfo, and shows
 * dialog 2.
 */
final class Radio247900_TrackInfoListener implements com.fennenix.maneledemanele.TrackInfoCallback {
	Radio247900_TrackInfoListener(final Radio247900 radio, final com.fennenix.maneledemanele.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio247900 radio;
	private final com.fennenix.maneledemanele.AudioItem item;

	@Override
	public final void onTrackInfo(com.fennenix.maneledemanele.TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null info means there is no tag data; the dialog is still shown, with artist, album
		// and year empty.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The shoutcast field is blank on both branches.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Set before showDialog(2) is called.
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoScrollY = 0;
		this.radio.showDialog(2);
	}
}
