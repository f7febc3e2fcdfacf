/*
 * Lookup callback bound to one item: a resolved TrackResult goes with that item to the activity's
 * showTrackInfo, while an error can only record a URL on the activity.
 */
package com.fennenix.maneledemanele;

final class Radio247854_StreamInfoListener implements com.fennenix.maneledemanele.StreamInfoTask.ResolveListener
{
	final Radio247854 radio;
	final AudioItem item;


	Radio247854_StreamInfoListener(Radio247854 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onResolved(final TrackResult result)
	{
		radio.showTrackInfo(item, result);
	}


	/**
	 * Only results -3 and -1 are acted on, by remembering the URL in lastBadHtml. Any other result
	 * is ignored.
	 */
	@Override
	public final void onError(final String url, final int taskResult)
	{
		switch (taskResult)
		{
			case -3:
			case -1:
			{
				// A later matching error overwrites any URL stored earlier.
				radio.lastBadHtml = url;
				return;
			}
		}
	}
}
