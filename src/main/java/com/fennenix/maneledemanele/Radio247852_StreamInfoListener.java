package com.fennenix.maneledemanele;

// listener for the stream info request
final class Radio247852_StreamInfoListener implements StreamInfoTask.ResolveListener {
    
    final Radio247852 outer;
    final AudioItem item;
    
    Radio247852_StreamInfoListener(Radio247852 o, AudioItem i) {
        outer = o;
        item = i;
    }

    @Override
    public final void onResolved(TrackResult rd) {
        outer.showTrackInfo(item, rd);
    }

    @Override
    public final void onError(String message, int displayError) {
        // Only codes -1 and -3 keep the message in lastBadHtml. Other codes are ignored.
        switch (displayError) {
	        case -1:
	        case -3:
	            outer.lastBadHtml = message;
	            break;
		} 
    }

}
