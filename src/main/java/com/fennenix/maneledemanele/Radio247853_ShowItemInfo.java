/*
 * Runs as a Runnable that opens the info dialog on the Radio247853 activity without a lookup
 * result. It closes dialog 3, drops metadataTask and pendingItem and zeroes trackInfoScrollY
 * before the fields are written and showDialog(2) is called.
 */
package com.fennenix.maneledemanele;

/**
 * Fallback that opens dialog 2 with only the item's title and description; every other track field
 * is cleared.
 */
final class Radio247853_ShowItemInfo implements Runnable {
	final Radio247853 outer;
	final AudioItem item;

	Radio247853_ShowItemInfo(Radio247853 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.trackInfoScrollY = 0;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
