package com.fennenix.maneledemanele;

/**
 * Passes resolver results for one item back to Radio247901.
 */
final class Radio247901_StreamInfoListener implements StreamInfoTask.ResolveListener
{
  final Radio247901 outer;
  final AudioItem item;

  Radio247901_StreamInfoListener(final Radio247901 radio, final AudioItem item)
  {
    outer = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackResult trackResult)
  {
    outer.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onError(String badData, int errorResId)
  {
    // Only error ids -3 and -1 keep badData; other errors are ignored.
    switch (errorResId)
    {
    case -3:
    case -1:
      outer.lastBadHtml = badData;
      break;
    }
  }
}
