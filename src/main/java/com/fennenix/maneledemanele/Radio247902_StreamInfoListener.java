/*
 * Listener for one AudioItem that links each resolver callback back to the Radio247902 owner.
 */
package com.fennenix.maneledemanele;

/**
 * Passes a resolved track to the owner for display. Errors show nothing and only store the page
 * text.
 */
final class Radio247902_StreamInfoListener implements StreamInfoTask.ResolveListener {
	
	final Radio247902 owner;
	final AudioItem item;
	
	Radio247902_StreamInfoListener(Radio247902 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackResult trackResult) {
		// The stored item, not anything in trackResult, picks which item is shown.
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// keep the page only for these two error codes
		if(statusCode==-3 || statusCode==-1){
			owner.lastBadHtml = url;
		}
	}
}
