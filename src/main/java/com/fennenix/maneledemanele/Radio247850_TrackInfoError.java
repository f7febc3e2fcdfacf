/*
 * A Runnable for a failed track-info request on the Radio247850 activity. It closes dialog 3 and
 * shows a long failure toast, leaving every track-info field as it was.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247850_TrackInfoError implements Runnable {

	final Radio247850 owner;
	
	Radio247850_TrackInfoError(Radio247850 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {	
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
