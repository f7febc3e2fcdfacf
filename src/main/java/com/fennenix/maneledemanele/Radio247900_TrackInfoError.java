package com.fennenix.maneledemanele;

/**
 * Runnable for a failed lookup: it removes dialog 3, then shows a long toast of
 * unable_to_get_track_info with the activity as the Context.
 */
final class Radio247900_TrackInfoError implements java.lang.Runnable {
	Radio247900_TrackInfoError(final Radio247900 radio) {
		this.radio = radio;
	}
	
	private final Radio247900 radio;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		android.widget.Toast.makeText(this.radio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
