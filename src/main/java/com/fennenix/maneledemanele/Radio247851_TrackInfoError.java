/*
 * A Runnable that reports a failed track-info request on the Radio247851 activity with a long
 * toast. It never opens dialog 2 and changes no track-info field.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247851_TrackInfoError implements Runnable {
	final Radio247851 radio;
	
	Radio247851_TrackInfoError(Radio247851 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast appears.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
