/*
 * Listens to one stream-info request for a captured AudioItem on the Radio247853 activity. Success
 * goes to showTrackInfo with that item, and a failure can change only lastHtml, leaving every
 * dialog as it was.
 */
package com.fennenix.maneledemanele;

final class Radio247853_StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio247853 outer;
	final AudioItem item;

	Radio247853_StreamInfoListener(Radio247853 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	/**
	 * Shows track info for the item captured at construction, together with the resolved result.
	 */
	@Override public final void onResolved(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override public final void onError(String html, int code) {
		// Only these two codes keep the returned page
		if (code != -3 && code != -1) {
			return;
		}
		outer.lastHtml = html;
	}
}
