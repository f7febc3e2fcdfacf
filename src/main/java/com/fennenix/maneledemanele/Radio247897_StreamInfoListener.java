/*
 * Lookup listener for one item: onResolved forwards the item and its TrackResult to the activity's
 * showTrackInfo, and onError can only store the returned text in lastBad6Html.
 */
package com.fennenix.maneledemanele;

/** Passes the track info lookup result for an item back to the activity. */
    final class Radio247897_StreamInfoListener implements StreamInfoTask.ResolveListener {
        final Radio247897 outer;
        final AudioItem item;

        Radio247897_StreamInfoListener(Radio247897 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResolved(TrackResult result) {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int statusCode) {
            // Only status codes -3 and -1 keep the returned HTML. All other error codes are
            // ignored.
            switch (statusCode) {
                case -3:
                case -1:
                    // A later matching error replaces any earlier stored value; the break only
                    // leaves the switch.
                    outer.lastBad6Html = html;

                    break;
            }
        }
    }
