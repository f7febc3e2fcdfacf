/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, with the radio as its Context.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247908_TrackInfoError implements Runnable {
  final Radio247908 radio;

  Radio247908_TrackInfoError(Radio247908 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
