package com.fennenix.maneledemanele;

final class Radio247908_StreamInfoListener implements StreamInfoTask.ResolveListener {
  final Radio247908 radio;
  final AudioItem item;

  Radio247908_StreamInfoListener(Radio247908 paramRadio247908, AudioItem paramAudioItem) {
    this.radio = paramRadio247908;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(TrackResult paramTrackResult) {
    this.radio.showTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 record the failure text in lastBadHtml; every other code is ignored.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.radio.lastBadHtml = paramString;
  }
}
