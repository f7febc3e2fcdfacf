/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. It removes
 * dialog 3, clears pendingTask and pendingItem, zeroes trackInfoScrollY and sets the other four
 * trackInfo strings to empty.
 */
package com.fennenix.maneledemanele;

final class Radio247909_ShowItemInfo implements Runnable
{
	private final Radio247909 radio;
	private final AudioItem item;
	Radio247909_ShowItemInfo(Radio247909 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTask=null;
		radio.pendingItem=null;
		radio.trackInfoScrollY=0;
		radio.trackInfoTitle=item.title;
		radio.trackInfoArtist="";
		radio.trackInfoAlbum="";
		radio.trackInfoYear="";
		radio.trackInfoShoutcast="";
		radio.trackInfoDescription=item.description;
		radio.showingTrackInfo=true;
		radio.showDialog(2);
	}
}
