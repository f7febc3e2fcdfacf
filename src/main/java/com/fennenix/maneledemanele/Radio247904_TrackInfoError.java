/*
 * Runnable for a failed track-info lookup on a Radio247904, keeping only the activity it needs for
 * removeDialog and the toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247904_TrackInfoError implements Runnable {
        final Radio247904 outer;
        Radio247904_TrackInfoError(Radio247904 radio) { super(); outer = radio; }
        
        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast, using the activity as the Context.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
