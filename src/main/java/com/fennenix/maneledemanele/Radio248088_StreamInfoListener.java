package com.fennenix.maneledemanele;

/**
 * Hands a resolved track for item back to radio. Only some error codes are recorded.
 */
final class Radio248088_StreamInfoListener
  implements StreamInfoTask.ResolveListener
{
  final Radio248088 radio;
  final AudioItem item;
  
  Radio248088_StreamInfoListener(Radio248088 paramRadio248088, AudioItem paramAudioItem) {
    radio = paramRadio248088;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(TrackResult paramTrackResult) {
    radio.showTrackInfo(item, paramTrackResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    switch (paramInt) {
    // -3 falls through to -1, so both keep the error text in lastBadHtml. Other codes are ignored.
    case -3: 
      
    case -1: 
      radio.lastBadHtml = paramString;
    }
  }
}
