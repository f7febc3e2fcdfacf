package com.fennenix.maneledemanele;

final class Radio247900_StreamInfoListener implements com.fennenix.maneledemanele.StreamInfoTask.ResolveListener {
	Radio247900_StreamInfoListener(final Radio247900 rad, final com.fennenix.maneledemanele.AudioItem ai) {
		this.radio = rad;
		this.item = ai;
	}
	
	private final Radio247900 radio;
	private final com.fennenix.maneledemanele.AudioItem item;

	@Override
	public final void onError(final String errorText, int errId) {
		// Only codes -3 and -1 keep the error text, which is stored as lastBadHtml. All other
		// codes are ignored.
		switch (errId) {
			case -3:
			case -1:
			{
				String badHtml = errorText;
				this.radio.lastBadHtml = badHtml;
				break;
			}
		}
	}

	@Override
	public final void onResolved(final com.fennenix.maneledemanele.TrackResult tr) {
		// Uses the item captured when this listener was created, not whatever is current now.
		this.radio.showTrackInfo(this.item, tr);
	}
}
