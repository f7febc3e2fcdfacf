/*
 * Callback for one AudioItem's tag lookup on a Radio247902. It nulls trackInfoTask and
 * trackInfoItem, copies title and description from the item, and sets showingTrackInfo before
 * showDialog(2).
 */
package com.fennenix.maneledemanele;

/**
 * Fills track info from tag data, or blanks when there is none. It then replaces dialog 3 with
 * dialog 2.
 */
final class Radio247902_TrackInfoListener implements TrackInfoCallback {
	
	final Radio247902 owner;
	final AudioItem item;
	
	Radio247902_TrackInfoListener(Radio247902 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo mp3TrackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// On null, the three tag fields get empty strings instead of keeping values from a prior
		// track.
		if(mp3TrackInfo!=null){
			owner.trackInfoArtist = mp3TrackInfo.artist;
			owner.trackInfoAlbum = mp3TrackInfo.album;
			owner.trackInfoYear = mp3TrackInfo.year;
		} else {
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
