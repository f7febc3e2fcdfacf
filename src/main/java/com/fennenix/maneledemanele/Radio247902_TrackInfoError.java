/*
 * Runnable for the failed-lookup case that holds only the owner activity, which also serves as the
 * Context for the unable_to_get_track_info toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Radio247902_TrackInfoError implements Runnable {
	
	final Radio247902 owner;
	
	Radio247902_TrackInfoError(Radio247902 owner){
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
