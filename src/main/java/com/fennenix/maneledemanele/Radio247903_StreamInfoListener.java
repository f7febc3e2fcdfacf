/*
 * Resolver listener tied to one Radio247903 and one AudioItem. onResolved forwards to
 * showTrackInfo, and onError may write the html argument to lastBadHtml.
 */
package com.fennenix.maneledemanele;

/**
 * Forwards a resolved track to showTrackInfo for the item captured at creation.
 */
final class Radio247903_StreamInfoListener implements StreamInfoTask.ResolveListener {

    final Radio247903 outer;

    final AudioItem item;

    Radio247903_StreamInfoListener(Radio247903 radio, AudioItem item) {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult result) {
        // The item comes from construction, so each listener serves only one item.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two failure codes keep the returned html; other codes are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
