package com.fennenix.maneledemanele;

final class Radio247851$17 implements Runnable {
	final Radio247851 radio;
	final AudioItem item;
	
	Radio247851$17(Radio247851 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the same dialog as TrackInfoLoadCallback, but only title and details come from the
		// item; every other field is blank.
		radio.removeDialog(3);
		Radio247851.resetTrackInfo(radio);
		Radio247851.refreshTrackInfoView(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackGenre = "";
		radio.trackComment = "";
		radio.trackDetails = item.details;
        Radio247851.updateTrackInfoViews(radio);
		radio.trackInfoShown = true;
		radio.showDialog(2);
	}
}
