/*
 * Listens to one stream-info request for a captured AudioItem on the Radio247850 activity. A
 * resolved result goes with that item to showTrackInfo, and some failures keep their text in
 * lastBadHtml.
 */
package com.fennenix.maneledemanele;

final class Radio247850_StreamInfoListener implements StreamInfoTask.ResolveListener { 
	
	final AudioItem item;
	final Radio247850 owner;
	
	Radio247850_StreamInfoListener(Radio247850 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the failing URL; other failures change nothing here.
		if (code == -3 || 
			code == -1) {
			owner.lastBadHtml = url;
		}
	}
}
