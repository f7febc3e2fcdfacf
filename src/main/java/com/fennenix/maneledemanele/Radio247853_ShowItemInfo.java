package com.fennenix.maneledemanele;

/**
 * Fallback that opens dialog 2 with only the item's title and description; every other track field
 * is cleared.
 */
final class Radio247853_ShowItemInfo implements Runnable {
	final Radio247853 this$0;
	final AudioItem item;

	Radio247853_ShowItemInfo(Radio247853 radio, AudioItem item) {
		this$0 = radio;
		this.item = item;
	}

	@Override public final void run() {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoScrollY = 0;

		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = ""; 
		this$0.trackInfoDescription = item.description;

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
