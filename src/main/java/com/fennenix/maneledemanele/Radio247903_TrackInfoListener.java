package com.fennenix.maneledemanele;

/**
 * Fills the track info fields from trackinfo, or blanks them when it is null, then replaces dialog
 * 3 with dialog 2.
 */
final class Radio247903_TrackInfoListener implements TrackInfoCallback {

    final Radio247903 this$0;

    final AudioItem val$currentItem;

    Radio247903_TrackInfoListener(Radio247903 radio247903, AudioItem audioitem) {
        super();
        this$0 = radio247903;
        val$currentItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.gettingTrackInfo = null;
        // Title and description always come from the item, whatever trackinfo holds.
        this$0.trackTitle = val$currentItem.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
            this$0.trackShoutcast = "";
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
            this$0.trackShoutcast = "";
        }
        this$0.trackDescription = val$currentItem.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
