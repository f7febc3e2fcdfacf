/*
 * A Runnable that keeps only the radio, which owns dialog 3 and serves as the toast's Context; the
 * trackInfo fields and the pending-lookup references are not touched.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Radio248090_TrackInfoError implements Runnable
{
   final Radio248090 radio;

   Radio248090_TrackInfoError(Radio248090 radio)
   {
       this.radio = radio;
   }

   @Override
   public final void run()
   {
       radio.removeDialog(3);
       Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
