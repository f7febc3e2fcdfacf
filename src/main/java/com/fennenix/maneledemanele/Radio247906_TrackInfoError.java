/*
 * A Runnable that keeps only a reference to its radio, which is both the owner of dialog 3 and the
 * Context for the toast; it leaves the radio's track-info fields untouched.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Radio247906_TrackInfoError implements Runnable {
    final Radio247906 radio;

    Radio247906_TrackInfoError(Radio247906 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
