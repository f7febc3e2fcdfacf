/*
 * Turns the info lookup for one captured AudioItem into the dialog 2 display on the Radio247849
 * activity. onTrackInfo drops pendingTask and pendingItem, copies title and description from the
 * item and artist, album and year from the result when it is present, then marks the dialog as
 * showing.
 */
package com.fennenix.maneledemanele;

final class Radio247849_TrackInfoListener implements TrackInfoCallback {

    final Radio247849 outer;
    final AudioItem item;

    Radio247849_TrackInfoListener(Radio247849 radio, AudioItem item)
    {
    	outer = radio;
    	this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the item's info.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        // Both pending references are dropped as soon as a result arrives, whether it is null or
        // not.
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Without info, artist, album and year are cleared so values from an earlier track are not
        // shown.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
