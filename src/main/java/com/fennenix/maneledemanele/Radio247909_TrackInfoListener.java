/*
 * Completion callback for a Radio247909 track-info lookup on one AudioItem. It removes dialog 3,
 * clears pendingTask and pendingItem, and fills the trackInfo fields from the item and the
 * TrackInfo. It empties trackInfoShoutcast, then opens dialog 2 with showingTrackInfo set and the
 * scroll offset back at 0.
 */
package com.fennenix.maneledemanele;

final class Radio247909_TrackInfoListener implements TrackInfoCallback
{
	private final Radio247909 radio;
	private final AudioItem item;
	Radio247909_TrackInfoListener(Radio247909 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.pendingTask=null;
		radio.pendingItem=null;
		radio.trackInfoTitle=item.title;
		// A null trackInfo leaves empty strings rather than nulls, so the dialog is filled the
		// same way as in the fallback.
		if (trackInfo==null)
		{
			radio.trackInfoArtist="";
			radio.trackInfoAlbum="";
			radio.trackInfoYear="";
		}
		else
		{
			radio.trackInfoArtist=trackInfo.artist;
			radio.trackInfoAlbum=trackInfo.album;
			radio.trackInfoYear=trackInfo.year;
		}
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		radio.showingTrackInfo=true;
		radio.trackInfoScrollY=0;
		radio.showDialog(2);
	}
}
