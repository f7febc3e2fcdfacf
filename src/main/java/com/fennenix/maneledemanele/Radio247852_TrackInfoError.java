/*
 * A Runnable for a track-info request on the Radio247852 activity that yields nothing. run closes
 * dialog 3 first and then shows the unable_to_get_track_info text as a long toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. No info dialog is shown, only the toast.
 */
final class Radio247852_TrackInfoError implements Runnable {
    
    final Radio247852 outer;
    
    Radio247852_TrackInfoError(Radio247852 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        // clean up spinner
        outer.removeDialog(3);
        
        // alert user
        Toast.makeText(outer, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).
              show();
    }
}
