/*
 * Runnable for a failed track info lookup that passes the activity to Toast.makeText as its
 * Context.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247897_TrackInfoError implements Runnable {
        final Radio247897 outer;

        Radio247897_TrackInfoError(Radio247897 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 and shows only a toast. No track info dialog is opened.
            outer.removeDialog(3);
            // Unlike the other runnables, it leaves metadataTask and selectedItem untouched.
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
