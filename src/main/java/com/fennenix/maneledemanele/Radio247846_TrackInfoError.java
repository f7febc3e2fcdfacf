/*
 * Runnable that closes dialog 3 on a Radio247846 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247846_TrackInfoError implements Runnable {
    final Radio247846 radio;

    Radio247846_TrackInfoError(Radio247846 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
