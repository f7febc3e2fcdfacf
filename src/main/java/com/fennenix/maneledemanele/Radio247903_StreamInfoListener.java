package com.fennenix.maneledemanele;

/**
 * Forwards a resolved track to showTrackInfo for the item captured at creation.
 */
final class Radio247903_StreamInfoListener implements StreamInfoTask.ResolveListener {

    final Radio247903 this$0;

    final AudioItem val$currentItem;

    Radio247903_StreamInfoListener(Radio247903 radio247903, AudioItem audioitem) {
        super();
        this$0 = radio247903;
        val$currentItem = audioitem;
    }

    @Override
    public final void onResolved(TrackResult track) {
        this$0.showTrackInfo(val$currentItem, track);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two failure codes keep the returned html; other codes are ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
