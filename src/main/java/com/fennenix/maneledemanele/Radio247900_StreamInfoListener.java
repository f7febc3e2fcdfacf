package com.fennenix.maneledemanele;

/**
 * Resolver listener tied to one Radio247900 activity and one AudioItem. It implements
 * StreamInfoTask.ResolveListener, with onResolved for a result and onError for a failed url and
 * its code.
 */
final class Radio247900_StreamInfoListener implements com.fennenix.maneledemanele.StreamInfoTask.ResolveListener {
	Radio247900_StreamInfoListener(final Radio247900 radio, final com.fennenix.maneledemanele.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio247900 radio;
	private final com.fennenix.maneledemanele.AudioItem item;

	@Override
	public final void onError(final String url, int errId) {
		// Only codes -3 and -1 keep the url, which is stored as lastBadHtml. All other
		// codes are ignored.
		switch (errId) {
			case -3:
			case -1:
			{
				this.radio.lastBadHtml = url;
				// With no default branch, any other code leaves lastBadHtml as it was.
				break;
			}
		}
	}

	@Override
	public final void onResolved(final com.fennenix.maneledemanele.TrackResult result) {
		// Uses the item captured when this listener was created, not whatever is current now.
		this.radio.showTrackInfo(this.item, result);
	}
}
