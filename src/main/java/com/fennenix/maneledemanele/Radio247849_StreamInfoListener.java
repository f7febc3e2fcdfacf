/*
 * Listens to one stream-info request for a captured AudioItem on the Radio247849 activity. Success
 * passes the result and that same item to showTrackInfo. A failure touches the activity only
 * through lastBadHtml and never opens or closes a dialog.
 */
package com.fennenix.maneledemanele;

/**
 * Forwards a resolved track for the captured item to the outer activity.
 */
final class Radio247849_StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio247849 outer;
    final AudioItem item;

    Radio247849_StreamInfoListener(Radio247849 radio, AudioItem item)
    {
    	outer = radio;
    	this.item = item;
    }

    @Override
    public final void onResolved(TrackResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode)
    {
        // Only codes -3 and -1 keep the returned HTML on the outer activity; all other codes are
        // ignored.
        switch (errorCode) {
        // -2 and 0 are listed with default and act the same way, leaving lastBadHtml unchanged.
        case -2:
        case 0:
        default:
            return;

        case -3: 
        case -1: 
            outer.lastBadHtml = badHtml;
            break;
        }
    }
}
