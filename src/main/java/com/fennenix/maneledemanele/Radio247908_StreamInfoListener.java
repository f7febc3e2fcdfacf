/*
 * Receives the outcome of a StreamInfoTask for one AudioItem. Success forwards the TrackResult and
 * that item to radio.showTrackInfo. Failure at most stores the text in lastBadHtml, without
 * closing a dialog or showing a message.
 */
package com.fennenix.maneledemanele;

final class Radio247908_StreamInfoListener implements StreamInfoTask.ResolveListener {
  final Radio247908 radio;
  final AudioItem item;

  Radio247908_StreamInfoListener(Radio247908 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackResult result) {
    this.radio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the failure text in lastBadHtml; every other code is ignored.
    if ((code != -3) && (code != -1))
      return;
    this.radio.lastBadHtml = url;
  }
}
