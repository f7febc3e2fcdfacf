/*
 * Runnable holding only the Radio247903, which both owns dialog 3 and serves as the Context for
 * the long unable_to_get_track_info toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast.
 */
final class Radio247903_TrackInfoError implements Runnable {

    final Radio247903 outer;

    Radio247903_TrackInfoError(Radio247903 radio) {
        super();
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
