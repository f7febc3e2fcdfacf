/*
 * Resolver listener for one AudioItem on a Radio247904. onResolved passes the TrackResult and that
 * item to showTrackInfo, and onError may record the url.
 */
package com.fennenix.maneledemanele;

final class Radio247904_StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio247904 outer;
    final AudioItem item;
    Radio247904_StreamInfoListener(Radio247904 outerPtr, AudioItem item) { super(); outer = outerPtr; this.item = item; }
    
       @Override
       public final void onResolved(TrackResult trackResult) {
           // The item is the one captured at construction, not one read from the result.
           outer.showTrackInfo(item, trackResult);
           
       }
       
       @Override
       public final void onError(String url, int statusCode) {
           // Only codes -3 and -1 record the url as lastBadUrl. Every other code is ignored.
           switch (statusCode) {
               case -3:
               case -1:
                   outer.lastBadUrl = url;
                   break;
                   
           }
       }
}
