package com.fennenix.maneledemanele;

final class Radio247973$16 implements TrackInfoCallback {
	
	final Radio247973 owner;
	final AudioItem item;
	
	Radio247973$16(Radio247973 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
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
		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDisplay();					
		owner.showDialog(2);
	}
}
