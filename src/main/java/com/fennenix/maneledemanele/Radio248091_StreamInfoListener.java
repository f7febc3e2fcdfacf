/*
 * Receives the outcome of a StreamInfoTask for one item: a resolved result goes to
 * Radio248091.showTrackInfo together with that item, and some failures store the stream URL.
 */
package com.fennenix.maneledemanele;

final class Radio248091_StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio248091 radio;
    final AudioItem item;

    Radio248091_StreamInfoListener(Radio248091 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only error codes -3 and -1 record the failing URL. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = streamUrl;
        }
    }
}
