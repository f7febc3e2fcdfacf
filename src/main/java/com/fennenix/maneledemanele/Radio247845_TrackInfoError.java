/*
 * Runnable that closes dialog 3 on a Radio247845 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247845_TrackInfoError
    implements Runnable
{

    private final Radio247845 outer;

    Radio247845_TrackInfoError(Radio247845 radio)
    {
        super();
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
