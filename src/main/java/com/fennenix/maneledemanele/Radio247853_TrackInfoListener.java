package com.fennenix.maneledemanele;

final class Radio247853_TrackInfoListener implements TrackInfoCallback {
	final Radio247853 this$0;
	final AudioItem item;

	Radio247853_TrackInfoListener(Radio247853 radio, AudioItem item) {
		this$0 = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is opened at the end.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;

		this$0.trackInfoTitle = item.title;

		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		// Always cleared, so no earlier track's value remains.
		this$0.trackInfoShoutcast = ""; 
		this$0.trackInfoDescription = item.description;

		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
