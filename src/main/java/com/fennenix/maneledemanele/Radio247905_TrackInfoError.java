/*
 * Runnable for a failed lookup on a Radio247905. It closes dialog 3 and shows a long
 * unable_to_get_track_info toast with the activity as the Context.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247905_TrackInfoError implements Runnable {
    final Radio247905 owner;

    Radio247905_TrackInfoError(Radio247905 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
