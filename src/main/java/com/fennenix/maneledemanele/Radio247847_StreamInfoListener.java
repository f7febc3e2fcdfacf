/*
 * Forwards the outcome of a StreamInfoTask resolve for one AudioItem to its Radio247847 owner. A
 * result goes to showTrackInfo with the item, and a failure may store the URL in lastBadHtml.
 */
package com.fennenix.maneledemanele;

final class Radio247847_StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio247847 owner;
	final AudioItem item;

    Radio247847_StreamInfoListener(Radio247847 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(TrackResult result)
    {
    	// The captured item is passed along, so the result is shown for the item that started the
    	// resolve.
    	owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
    	// Only codes -3 and -1 store the URL. Any other code is ignored.
    	if(code == -3 || code == -1)
    		owner.lastBadHtml = url;
    	
    }

}
