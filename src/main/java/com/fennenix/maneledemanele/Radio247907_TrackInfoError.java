/*
 * Failure path for a track-info lookup: a Runnable that removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving every track-info field of the radio as it was.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Runnable for showing that track info could not be retrieved
 */
final class Radio247907_TrackInfoError implements Runnable {
	final Radio247907 radio;

	/**
	 * constructor
	 * 
	 * @param radio
	 *            radio for which the dialog is being shown
	 */
	Radio247907_TrackInfoError(Radio247907 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Toast needs a thread with a Looper, so this must run on the UI thread.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
