/*
 * Runnable that ends a track-info request for one AudioItem by showing dialog 2 without looked-up
 * data. It nulls trackInfoTask and pendingTrackInfoItem so no lookup stays pending. It empties the
 * artist, album, year and shoutcast strings and sets showingTrackInfo just before the dialog
 * opens.
 */
package com.fennenix.maneledemanele;

final class Radio248089_ShowItemInfo implements Runnable {
	
	final Radio248089 radio;
	
	final AudioItem item;

	Radio248089_ShowItemInfo(final Radio248089 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
    	// This shows the item without fetched metadata, using only its title and description.
    	radio.removeDialog(3);
    	radio.trackInfoTask = null;
    	radio.pendingTrackInfoItem = null;
    	// The selection is reset before the fields are filled.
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
