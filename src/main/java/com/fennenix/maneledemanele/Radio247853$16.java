package com.fennenix.maneledemanele;

final class Radio247853$16 implements HomeAssessorTrackInfoCallback {
	final Radio247853 this$0;
	final AudioItem item;

	Radio247853$16(Radio247853 radio, AudioItem item) {
		this$0 = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is opened at the end.
		this$0.removeDialog(3);
		Radio247853.hideTrackInfoProgress(this$0);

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
		Radio247853.updateTrackInfoViews(this$0);

		this$0.showingTrackInfo = true;
		Radio247853.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
