/*
 * Runnable that closes dialog 3 on a Radio247774 screen, clears its pending lookup, fills the
 * screen's trackInfo fields from a single AudioItem and then opens dialog 2.
 */
package com.fennenix.maneledemanele;

/**
 * Shows the track info dialog from the item's own title and description only, with artist, album,
 * year and shoutcast fields blanked.
 */
final class Radio247774_ShowItemInfo implements Runnable {
	
	private final Radio247774	radio;
	private final AudioItem		item;

	Radio247774_ShowItemInfo(Radio247774 radio, AudioItem item) {
		this.radio	= radio;
		this.item	= item;
	}

	@Override
    public final void run() {
		radio.removeDialog(3);
		// pendingTask and trackInfoItem are cleared before the fields are written, so the screen
		// no longer holds an unfinished lookup.
		radio.pendingTask = null;
		radio.trackInfoItem = null;
		// Scroll position is reset so dialog 2 opens at the top rather than at the previous
		// track's offset.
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
