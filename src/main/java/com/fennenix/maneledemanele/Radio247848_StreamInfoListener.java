/*
 * Receives the outcome of one stream-info request for a captured AudioItem on the Radio247848
 * activity. A resolved result is handed to showTrackInfo together with that same item; a failure
 * can only change lastHtmlSeen.
 */
package com.fennenix.maneledemanele;

final class Radio247848_StreamInfoListener implements StreamInfoTask.ResolveListener
{
  final Radio247848 outer;
  final AudioItem item;

  Radio247848_StreamInfoListener(Radio247848 radio, AudioItem track)
  {
    this.outer = radio;
    this.item = track;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // The empty -3 and -1 cases sit after default and fall out of the switch to the assignment
    // below, while default returns first.
    switch (errorCode)
    {
    default:
      return;
    // Only these two codes record the html; every other code returns without changing
    // lastHtmlSeen.
    case -3:
    case -1:
    }
    this.outer.lastHtmlSeen = html;
  }

  @Override
  public final void onResolved(TrackResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
}
