/*
 * A Runnable for a failed track-info request on the Radio247853 activity. It changes no track-info
 * field and leaves showingTrackInfo as it was.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247853_TrackInfoError implements Runnable {
	final Radio247853 outer;

	Radio247853_TrackInfoError(Radio247853 radio) {
		outer = radio;
	}

	/**
	 * Closes dialog 3 and shows a toast instead of the track info dialog.
	 */
	@Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
