/*
 * Listens to one stream-info request for a captured AudioItem on the Radio247852 activity. A
 * resolved result is forwarded with that item to showTrackInfo. A failure changes the activity
 * only through lastBadHtml.
 */
package com.fennenix.maneledemanele;

// listener for the stream info request
final class Radio247852_StreamInfoListener implements StreamInfoTask.ResolveListener {
    
    final Radio247852 outer;
    final AudioItem item;
    
    Radio247852_StreamInfoListener(Radio247852 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the url in lastBadHtml. Other codes are ignored.
        switch (code) {
	        case -1:
	        case -3:
	            outer.lastBadHtml = url;
	            break;
		} 
    }

}
