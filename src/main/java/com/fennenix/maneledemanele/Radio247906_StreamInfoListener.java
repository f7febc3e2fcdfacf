/*
 * Resolver listener for one AudioItem on a Radio247906. onResolved hands the TrackResult with the
 * stored item to showShoutcastInfo rather than showTrackInfo, and onError may set lastFailedUrl.
 */
package com.fennenix.maneledemanele;

/**
 * Receives the stream resolution for one item; on success it shows that item's track info.
 */
final class Radio247906_StreamInfoListener implements StreamInfoTask.ResolveListener{
    final Radio247906 radio;
    final AudioItem item;

    Radio247906_StreamInfoListener(Radio247906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult trackResult) {
        // The item comes from construction, so the result is paired with the item this listener
        // was made for.
        radio.showShoutcastInfo(item, trackResult);
    }

    @Override
    public final void onError(final String streamUrl, int errorId) {
        // Only errors -3 and -1 remember the failed stream
        if (errorId == -3 ||
                errorId == -1) {
            // Other error ids leave the last failed URL unchanged.
            radio.lastFailedUrl = streamUrl;
        }
    }
}
