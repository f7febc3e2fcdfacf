/*
 * Runs as a Runnable that shows dialog 2 on the Radio247850 activity for a captured item when no
 * lookup result exists. Before the fields are filled it closes dialog 3, drops infoLoader and
 * trackInfoItem and resets the scroll offset to 0.
 */
package com.fennenix.maneledemanele;

final class Radio247850_ShowItemInfo implements Runnable {

	final AudioItem item;
	final Radio247850 owner;
	
	Radio247850_ShowItemInfo(Radio247850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Same display as the track-info callback, but with no lookup result: only title and
	 * description come from the item, and every other field is blank.
	 */
	@Override
	public final void run() {	
		owner.removeDialog(3);
		owner.infoLoader = null;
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
