/*
 * Listener for one AudioItem: success forwards the TrackResult and that item to showTrackInfo, and
 * failure may record the url on the activity in lastBadHtml.
 */
package com.fennenix.maneledemanele;

/**
 * Receives the result of resolving a stream for one item.
 */
final class Radio247898_StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio247898 radio;
    final AudioItem item;

    Radio247898_StreamInfoListener(Radio247898 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(TrackResult trackResult) {
        // The item is fixed at construction, so each result is paired with the item this listener
        // was built for.
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            // Codes -3 and -1 fall through on purpose and record the failing url in lastBadHtml.
            // Other codes are ignored.
            case -3:
            case -1:
                radio.lastBadHtml = url;
            default:
                break;
        }
    }
}
