/*
 * Runnable bound to a Radio247902 and an AudioItem. Its run method clears the pending lookup
 * state, resets trackInfoScrollY to 0, writes the item's fields and opens dialog 2.
 */
package com.fennenix.maneledemanele;

/**
 * Shows dialog 2 in place of dialog 3 with only title and description, leaving the tag fields
 * blank.
 */
final class Radio247902_ShowItemInfo implements Runnable {
	
	final Radio247902 owner;
	final AudioItem item;
	
	Radio247902_ShowItemInfo(Radio247902 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Clearing trackInfoTask and trackInfoItem leaves no lookup marked as pending.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
