/*
 * Runnable that closes dialog 3 on a Radio247847 screen and shows the unable_to_get_track_info
 * message as a long toast. It takes no AudioItem and leaves trackInfoTask and pendingTrack
 * unchanged.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247847_TrackInfoError implements Runnable {
	final Radio247847 owner;
	
    Radio247847_TrackInfoError(Radio247847 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first so the toast is not hidden
        // behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
