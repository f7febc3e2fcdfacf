/*
 * Resolver listener for one AudioItem. onResolved hands the TrackResult and that item to
 * showTrackInfo, and onError may store the url in lastBadHtml.
 */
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
    // The item comes from construction, not from the resolver result.
    outer.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep url; other errors are ignored.
    switch (code)
    {
    case -3:
    case -1:
      outer.lastBadHtml = url;
      break;
    }
  }
}
