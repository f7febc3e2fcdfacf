package com.fennenix.maneledemanele;

final class Radio247851$16 implements TrackInfoCallback {
	final Radio247851 radio;
	final AudioItem item;
	
	Radio247851$16(Radio247851 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio247851.resetTrackInfo(radio);
		radio.trackTitle = item.title;
		// A null trackInfo leaves artist, album and genre as empty strings, never null.
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackGenre = trackInfo.genre;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackGenre = "";
		}
		radio.trackComment = "";
		radio.trackDetails = item.details;
        Radio247851.updateTrackInfoViews(radio);
		// Set after the fields are filled and before refreshTrackInfoView.
		radio.trackInfoShown = true;
        Radio247851.refreshTrackInfoView(radio);
		radio.showDialog(2);
	}
}
