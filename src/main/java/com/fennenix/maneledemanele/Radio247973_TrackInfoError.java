/*
 * Runnable for a failed lookup: it removes dialog 3, then shows a long unable_to_get_track_info
 * toast with owner as the Context.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247973_TrackInfoError implements Runnable {

	final Radio247973 owner;

	Radio247973_TrackInfoError(Radio247973 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
