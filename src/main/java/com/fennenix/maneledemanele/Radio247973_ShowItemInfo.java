/*
 * Runnable that opens dialog 2 for one AudioItem with no fetched metadata. After removing dialog 3
 * and clearing infoLoader and trackInfoItem, it fills trackTitle and trackDescription from the
 * item and empties the other track fields.
 */
package com.fennenix.maneledemanele;

final class Radio247973_ShowItemInfo implements Runnable {
	
	final Radio247973 owner;
	final AudioItem item;
	
	Radio247973_ShowItemInfo(Radio247973 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoLoader = null;
		owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
