/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio248091_TrackInfoError implements Runnable {
    final Radio248091 radio;

    Radio248091_TrackInfoError(Radio248091 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast is not left alongside it.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
