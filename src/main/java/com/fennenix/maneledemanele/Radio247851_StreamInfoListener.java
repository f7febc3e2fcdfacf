/*
 * Listens to one stream-info request for a captured AudioItem on the Radio247851 activity. A
 * resolved result goes to showTrackInfo with that item, and some failures store their text in
 * lastUrl.
 */
package com.fennenix.maneledemanele;

final class Radio247851_StreamInfoListener implements StreamInfoTask.ResolveListener {
	final Radio247851 radio;
	final AudioItem item;
	
	Radio247851_StreamInfoListener(Radio247851 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(TrackResult trackResult) {
		radio.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onError(String url, int errorNumber) {
		// Only codes -3 and -1 record the url; every other code is ignored.
		switch (errorNumber) {
		case -3:
		case -1:
			radio.lastUrl = url;
			break;
		}
	}
}
