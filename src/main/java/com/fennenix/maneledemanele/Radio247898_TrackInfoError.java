/*
 * Runnable for a failed track-info lookup: it drops dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, passing the activity as the Context.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247898_TrackInfoError implements Runnable {
    final Radio247898 radio;

    Radio247898_TrackInfoError(Radio247898 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
