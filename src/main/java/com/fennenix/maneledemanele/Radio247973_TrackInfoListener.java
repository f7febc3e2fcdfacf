/*
 * Callback that fills owner's track fields from one AudioItem and a TrackInfo that may be null,
 * using empty strings for artist, album and year in that case. Dialog 3 is removed, and infoLoader
 * and trackInfoItem are cleared, before dialog 2 opens with the scroll offset at 0.
 */
package com.fennenix.maneledemanele;

final class Radio247973_TrackInfoListener implements TrackInfoCallback {
	
	final Radio247973 owner;
	final AudioItem item;
	
	Radio247973_TrackInfoListener(Radio247973 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoLoader = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;					
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";					
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;					
		owner.showDialog(2);
	}
}
