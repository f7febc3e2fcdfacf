/*
 * Runnable that shows dialog 2 for one AudioItem from its own title and description, with no tag
 * lookup. Dialog 3 is removed first, and the pending task and item are cleared.
 */
package com.fennenix.maneledemanele;

final class Radio247900_ShowItemInfo implements java.lang.Runnable {
	Radio247900_ShowItemInfo(final Radio247900 radio, final com.fennenix.maneledemanele.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio247900 radio;
	private final com.fennenix.maneledemanele.AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoScrollY = 0;
		this.radio.trackInfoTitle = this.item.title;
		// The tag fields are blanked so values from an earlier track are not carried over.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
