/*
 * Callback for one item that fills the activity's track info fields from a lookup, clearing the
 * pending task and item and then swapping dialog 3 for dialog 2. The title and description always
 * come from the item, and the lookup supplies only artist, album and year.
 */
package com.fennenix.maneledemanele;

final class Radio247854_TrackInfoListener implements com.fennenix.maneledemanele.TrackInfoCallback
{
	final Radio247854 radio;
	final AudioItem item;


	Radio247854_TrackInfoListener(Radio247854 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
	 * empty. The Shoutcast field is always cleared here.
	 */
	@Override
	public final void onTrackInfo(com.fennenix.maneledemanele.TrackInfo info)
	{
		radio.removeDialog(3);

		// These are cleared as soon as the callback arrives, whether or not info is null.
		radio.pendingTask = null;
		radio.pendingItem = null;

		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			// The values are copied as given, so a non-null info with null members leaves those
			// fields null rather than empty.
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;

		// The scroll position is reset after the fields are filled, and before the dialog opens.
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
