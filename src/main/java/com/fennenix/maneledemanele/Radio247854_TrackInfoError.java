/*
 * Runnable for the failed track info path; it holds only the activity, which serves both as the
 * dialog owner and as the toast's Context.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247854_TrackInfoError implements Runnable
{
	final Radio247854 radio;


	Radio247854_TrackInfoError(Radio247854 radio)
	{
		this.radio = radio;
	}


	/**
	 * Closes dialog 3 and reports the failure with a long toast instead of showing dialog 2.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Unlike the success paths, pendingTask and pendingItem are left unchanged here.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
