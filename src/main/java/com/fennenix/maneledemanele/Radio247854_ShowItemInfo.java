/*
 * Runnable that fills the activity's track info fields from one item without any lookup, marks the
 * track info as showing and swaps dialog 3 for dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247854_ShowItemInfo implements Runnable
{
	final Radio247854 radio;
	final AudioItem item;


	Radio247854_ShowItemInfo(Radio247854 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	/**
	 * Shows the item's own title and description with empty artist, album, year and Shoutcast
	 * fields. No lookup result is used.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		// Dropping pendingTask and pendingItem first means the activity no longer holds a lookup
		// or item once this item's own info is shown.
		radio.pendingTask = null;
		radio.pendingItem = null;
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
