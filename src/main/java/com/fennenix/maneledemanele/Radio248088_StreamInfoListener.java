/*
 * The item is fixed at construction, so onResolved always pairs the TrackResult with the item the
 * lookup was started for when it calls showTrackInfo. onError neither closes dialog 3 nor tells
 * the user anything.
 */
package com.fennenix.maneledemanele;

/**
 * Hands a resolved track for item back to radio. Only some error codes are recorded.
 */
final class Radio248088_StreamInfoListener
  implements StreamInfoTask.ResolveListener
{
  final Radio248088 radio;
  final AudioItem item;
  
  Radio248088_StreamInfoListener(Radio248088 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResolved(TrackResult result) {
    radio.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    switch (code) {
    // -3 falls through to -1, so both keep the error text in lastBadHtml. Other codes are ignored.
    case -3: 
      
    case -1: 
      radio.lastBadHtml = url;
    }
  }
}
