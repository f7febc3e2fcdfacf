/*
 * Handles a TrackInfoCallback for one AudioItem on a Radio247774 screen. It closes dialog 3 and
 * clears the pending task and item. It then copies the title and description from the item and the
 * artist, album and year from the returned TrackInfo, and shows dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247774_TrackInfoListener implements TrackInfoCallback {
	
	private final Radio247774	radio;
	private final AudioItem		item;

	Radio247774_TrackInfoListener(Radio247774 radio, AudioItem item) {
		this.radio	= radio;
		this.item	= item;
	}

    /**
     * Fields are filled before the views update and the dialog opens last. A null audioInfo blanks
     * artist, album and year instead of keeping another track's values.
     */
    @Override
    public final void onTrackInfo(TrackInfo audioInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoItem = null;
		// The title always comes from the AudioItem, never from the TrackInfo, even when one is
		// returned.
		radio.trackInfoTitle = item.title;
		if (audioInfo != null) {
			radio.trackInfoArtist = audioInfo.artist;
			radio.trackInfoAlbum = audioInfo.album;
			radio.trackInfoYear = audioInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call because nothing in this path supplies it.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		// Scroll is reset so the new text starts at the top of dialog 2.
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
    }

}
