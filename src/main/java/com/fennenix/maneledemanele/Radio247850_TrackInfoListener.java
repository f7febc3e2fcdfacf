/*
 * Receives the info lookup for one captured AudioItem on the Radio247850 activity. It drops the
 * owner's infoLoader and trackInfoItem, so the request no longer counts as pending, then writes
 * the six trackInfo fields, sets showingTrackInfo and zeroes the scroll offset before
 * showDialog(2).
 */
package com.fennenix.maneledemanele;

final class Radio247850_TrackInfoListener implements TrackInfoCallback {

	final AudioItem item;
	final Radio247850 owner;
	
	Radio247850_TrackInfoListener(Radio247850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes dialog 3, fills the owner's track-info fields and shows dialog 2. A null trackInfo
	 * blanks artist, album and year, but title and description still come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoLoader = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
