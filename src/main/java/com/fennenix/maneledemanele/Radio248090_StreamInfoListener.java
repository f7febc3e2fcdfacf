/*
 * Binds a StreamInfoTask outcome to the Radio248090 and AudioItem given at construction.
 * onResolved only forwards. onError leaves dialogs, toasts and the trackInfo fields alone and
 * touches nothing but lastBadHtml.
 */
package com.fennenix.maneledemanele;

/**
 * Listener for resolving one audio item. A resolved result is passed on through showTrackInfo.
 */
final class Radio248090_StreamInfoListener implements StreamInfoTask.ResolveListener
{
   final Radio248090 radio;
   final AudioItem item;

   Radio248090_StreamInfoListener(Radio248090 radio, AudioItem item)
   {
       this.radio = radio;
       this.item = item;
   }

   @Override
   public final void onResolved(TrackResult result)
   {
       radio.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int errorCode)
   {
       // Only error codes -3 and -1 keep the returned HTML. Other errors are ignored.
       if (errorCode == -3 || errorCode == -1)
           radio.lastBadHtml = html;
   }
}
