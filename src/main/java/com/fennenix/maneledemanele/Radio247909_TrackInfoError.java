/*
 * Runnable for a failed lookup that removes dialog 3 and reports the failure; the radio's
 * track-info fields and its pendingTask and pendingItem are left as they were.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247909_TrackInfoError implements Runnable
{
	private final Radio247909 radio;
	Radio247909_TrackInfoError(Radio247909 radio)
	{
		this.radio=radio;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Shows a long toast instead of the info dialog, with the activity as the toast's Context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
