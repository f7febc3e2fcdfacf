package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast; 1 is Toast.LENGTH_LONG.
 */
final class Radio247903_TrackInfoError implements Runnable {

    final Radio247903 this$0;

    Radio247903_TrackInfoError(Radio247903 radio247903) {
        super();
        this$0 = radio247903;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
