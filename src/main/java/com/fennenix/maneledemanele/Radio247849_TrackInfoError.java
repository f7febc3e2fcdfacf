/*
 * A Runnable for a track-info request on the Radio247849 activity that produced nothing to show:
 * no info dialog opens, and only the failure toast appears.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247849_TrackInfoError implements Runnable {
    final Radio247849 outer;

    Radio247849_TrackInfoError(Radio247849 radio)
    {
    	outer = radio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
