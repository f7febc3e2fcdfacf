/*
 * A Runnable that ends a failed track-info request on the Radio247848 activity: no track-info
 * field changes, and the user sees only the unable_to_get_track_info toast.
 */
package com.fennenix.maneledemanele;

import android.widget.Toast;

final class Radio247848_TrackInfoError
  implements Runnable
{
  final Radio247848 outer;

  Radio247848_TrackInfoError(Radio247848 radio)
  {
    this.outer = radio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
