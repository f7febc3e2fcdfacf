/*
 * Receives the info lookup for one captured AudioItem on the Radio247853 activity. onTrackInfo
 * ends the pending request by nulling metadataTask and pendingItem, takes title and description
 * from the item and artist, album and year from the result when present, then sets
 * showingTrackInfo and zeroes the scroll offset before showDialog(2).
 */
package com.fennenix.maneledemanele;

final class Radio247853_TrackInfoListener implements TrackInfoCallback {
	final Radio247853 outer;
	final AudioItem item;

	Radio247853_TrackInfoListener(Radio247853 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is opened at the end.
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;

		outer.trackInfoTitle = item.title;

		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Always cleared, so no earlier track's value remains.
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description;

		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
