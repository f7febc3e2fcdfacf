package com.fennenix.maneledemanele;

final class Radio247849_TrackInfoListener implements TrackInfoCallback {

    final Radio247849 outer;
    final AudioItem item;

    Radio247849_TrackInfoListener(Radio247849 this$0, AudioItem audioitem)
    {
    	outer = this$0;
    	item = audioitem;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the item's info.
     */
    @Override
    public final void onTrackInfo(TrackInfo t)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Without info, artist, album and year are cleared so values from an earlier track are not
        // shown.
        if (t != null) {
            outer.trackInfoArtist = t.artist;
            outer.trackInfoAlbum = t.album;
            outer.trackInfoYear = t.year;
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
