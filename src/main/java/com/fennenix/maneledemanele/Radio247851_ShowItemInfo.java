/*
 * Runs as a Runnable that opens dialog 2 on the Radio247851 activity for a captured item that has
 * no lookup result. It closes dialog 3, drops pendingTask and pendingTrack and zeroes the scroll
 * offset, then writes the fields and sets showingTrackInfo before showDialog.
 */
package com.fennenix.maneledemanele;

final class Radio247851_ShowItemInfo implements Runnable {
	final Radio247851 radio;
	final AudioItem item;
	
	Radio247851_ShowItemInfo(Radio247851 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the same dialog as Radio247851_TrackInfoListener, but only title and description come from the
		// item; every other field is blank.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
