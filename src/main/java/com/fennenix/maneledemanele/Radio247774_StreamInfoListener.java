/*
 * Receives the outcome of a StreamInfoTask resolve for one AudioItem. A result is passed, together
 * with that item, to the screen's showTrackInfo. A failure may store the URL on the screen.
 */
package com.fennenix.maneledemanele;

final class Radio247774_StreamInfoListener implements StreamInfoTask.ResolveListener {
	
	private final Radio247774	radio;
	private final AudioItem		item;

    Radio247774_StreamInfoListener(Radio247774 radio, AudioItem item) {
    	this.radio	= radio;
    	this.item	= item;
    }
    
    @Override
    public final void onResolved(TrackResult result) {
    	// The item captured at construction is paired with the result, so the info shown belongs
    	// to the item that started the request.
    	radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
    	// Only statuses -3 and -1 record the URL as lastBadUrl, and other codes are ignored. -3
    	// falls through to -1 on purpose.
    	switch (status) {
    	case -3:
    	case -1:
    		radio.lastBadUrl = url;
    	}
    }

}
