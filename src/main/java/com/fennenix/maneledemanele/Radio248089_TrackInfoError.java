/*
 * Runnable for a failed lookup whose only state is the radio, used to remove the dialog and as the
 * toast's Context; no track-info field changes.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio248089_TrackInfoError implements Runnable {
	
	final Radio248089 radio;

	Radio248089_TrackInfoError(final Radio248089 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// This closes dialog 3 and shows a long toast instead of track info.
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
