/*
 * Resolver listener tied to one Radio247905 and one AudioItem; onResolved forwards the TrackResult
 * with that item to showTrackInfo.
 */
package com.fennenix.maneledemanele;

final class Radio247905_StreamInfoListener implements StreamInfoTask.ResolveListener {
    final Radio247905 owner;
    final AudioItem item;

    Radio247905_StreamInfoListener(Radio247905 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    /**
     * Only error codes -3 and -1 keep the returned html on the owner. Other codes are ignored.
     */
    @Override
    public final void onError(String html, int error) {
        switch (error){
            case -3 : case -1 :
                // The switch has no break or default, but as this is the last statement the store
                // still happens only for -3 and -1.
                this.owner.lastBadHtml = html;
        }
    }

}
