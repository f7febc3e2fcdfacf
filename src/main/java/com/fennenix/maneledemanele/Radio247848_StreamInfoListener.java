package com.fennenix.maneledemanele;

final class Radio247848_StreamInfoListener implements StreamInfoTask.ResolveListener
{
  final Radio247848 this$0;
  final AudioItem val$track;

  Radio247848_StreamInfoListener(Radio247848 radio, AudioItem track)
  {
    this.this$0 = radio;
    this.val$track = track;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    default:
      return;
    // Only these two codes record the html; every other code returns without changing
    // lastHtmlSeen.
    case -3:
    case -1:
    }
    this.this$0.lastHtmlSeen = html;
  }

  @Override
  public final void onResolved(TrackResult result)
  {
    this.this$0.showTrackInfo(this.val$track, result);
  }
}
