package com.fennenix.maneledemanele;

final class Radio247853_StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio247853 this$0;
	final AudioItem item;

	Radio247853_StreamInfoListener(Radio247853 radio, AudioItem item) {
		this$0 = radio;
		this.item = item;
	}

	/**
	 * Shows track info for the item captured at construction, together with the resolved result.
	 */
	@Override public final void onResolved(TrackResult result) {
		this$0.showTrackInfo(item, result);
	}

	@Override public final void onError(String html, int result) {
		// Only these two results keep the returned page
		if (result != -3 && result != -1) {
			return;
		}
		this$0.lastHtml = html;
	}
}
