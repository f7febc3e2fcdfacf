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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
