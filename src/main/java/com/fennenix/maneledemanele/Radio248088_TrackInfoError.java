/*
 * A Runnable holding only its radio, which is both the owner of dialog 3 and the toast's Context;
 * the radio's track-info fields stay unchanged.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Radio248088_TrackInfoError
  implements Runnable
{
  final Radio248088 radio;
  
  Radio248088_TrackInfoError(Radio248088 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
