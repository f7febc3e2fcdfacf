/*
 * Failure path for a track-info lookup: dialog 3 is removed and a long toast of
 * unable_to_get_track_info is shown over the activity.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247901_TrackInfoError implements Runnable
{
  final Radio247901 outer;

  Radio247901_TrackInfoError(final Radio247901 radio)
  {
    outer = radio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
