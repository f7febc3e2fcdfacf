/*
 * Runnable that closes dialog 3 on a Radio247774 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247774_TrackInfoError implements Runnable {
	
	private final Radio247774 radio;

	Radio247774_TrackInfoError(Radio247774 radio) {
		this.radio	= radio;
	}

	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
