/*
 * Pairs a resolved TrackResult with the AudioItem captured at construction and passes both to
 * owner.showTrackInfo; errors at most set owner.lastBadUrl and never close a dialog or show a
 * message.
 */
package com.fennenix.maneledemanele;

final class Radio247973_StreamInfoListener implements StreamInfoTask.ResolveListener {

	final Radio247973 owner;
	final AudioItem item;

	Radio247973_StreamInfoListener(Radio247973 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL on the owner; other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadUrl = url;
		}
	}
}
