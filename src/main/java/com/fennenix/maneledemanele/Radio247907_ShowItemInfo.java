/*
 * Runnable that shows the info dialog for one AudioItem without any looked-up metadata. It removes
 * dialog 3 and nulls trackInfoTask and pendingTrackInfoItem, so no lookup stays marked as pending.
 * It takes title and description from the item and sets artist, album, year and shoutcast to empty
 * strings. Only then does it set showingTrackInfo and open dialog 2.
 */
package com.fennenix.maneledemanele;

/**
 * Runnable for showing empty track info
 */
final class Radio247907_ShowItemInfo implements Runnable {
	/**
	 * This gives the same display as Radio247907_TrackInfoListener with a null trackInfo, except that
	 * the scroll position is reset before the fields are set instead of last.
	 */
	final Radio247907 radio;
	final AudioItem item;

	/**
	 * constructor
	 * 
	 * @param radio
	 *            radio for which the dialog is being shown
	 * @param item
	 *            audio item for which track info is being retrieved.
	 */
	Radio247907_ShowItemInfo(Radio247907 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		final String notAvailable = "";

		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = notAvailable;
		radio.trackInfoAlbum = notAvailable;
		radio.trackInfoYear = notAvailable;
		radio.trackInfoShoutcast = notAvailable;
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
