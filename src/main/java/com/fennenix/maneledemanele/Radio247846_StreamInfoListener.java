/*
 * Receives the result of a StreamInfoTask resolve for one AudioItem. A result goes, with that
 * item, to the Radio247846 screen's showTrackInfo, and some failures store the page URL in
 * lastBadHtml.
 */
package com.fennenix.maneledemanele;

final class Radio247846_StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio247846 radio;
    final AudioItem item;

    Radio247846_StreamInfoListener(Radio247846 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult result) {
        // The item stored at construction travels with the result, so the info shown matches the
        // item that started the resolve.
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String pageUrl, int errorCode) {
        // Only error codes -3 and -1 record the page URL. Other failures leave lastBadHtml
        // unchanged and do nothing else.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = pageUrl;
        }
    }
}
