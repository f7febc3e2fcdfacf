package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247853_TrackInfoError implements Runnable {
	final Radio247853 this$0;

	Radio247853_TrackInfoError(Radio247853 radio) {
		this$0 = radio;
	}

	/**
	 * Closes dialog 3 and shows a toast instead of the track info dialog.
	 */
	@Override public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
