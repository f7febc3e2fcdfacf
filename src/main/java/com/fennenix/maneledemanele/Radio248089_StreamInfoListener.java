/*
 * Resolve listener tied to one Radio248089 and the AudioItem being looked up. A resolved
 * TrackResult goes with that item to showTrackInfo, and errors only update lastTrackInfoSource,
 * with no dialog or toast here.
 */
package com.fennenix.maneledemanele;

final class Radio248089_StreamInfoListener implements StreamInfoTask.ResolveListener {
	
	final Radio248089 radio;
	
	final AudioItem item;

	Radio248089_StreamInfoListener(final Radio248089 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(final TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int cause) {
    	// Only causes -1 and -3 record the url; every other error is ignored.
    	if (cause == -3 || cause == -1) {
    		radio.lastTrackInfoSource = url;
    	}
	}
}
