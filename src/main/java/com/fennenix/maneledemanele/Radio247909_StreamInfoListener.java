/*
 * Resolve listener bound to one Radio247909 and one AudioItem. onResolved hands the TrackResult
 * and the stored item to radio.showTrackInfo, and onError only records the HTML. This class
 * changes no dialog and shows no message.
 */
package com.fennenix.maneledemanele;

final class Radio247909_StreamInfoListener implements StreamInfoTask.ResolveListener
{
	private final Radio247909 radio;
	private final AudioItem item;
	Radio247909_StreamInfoListener(Radio247909 radio, AudioItem item)
	{
		this.radio=radio;
		this.item=item;
	}
	@Override
	public final void onResolved(TrackResult result)
	{
		radio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
		switch (errorCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml=html;
			break;
		}
	}
}
