package com.fennenix.maneledemanele;

/**
 * Shows the item's own title and description with the artist, album, year and shoutcast fields
 * blank, replacing dialog 3 with dialog 2.
 */
final class Radio247903_ShowItemInfo implements Runnable {

    final Radio247903 this$0;

    final AudioItem val$currentItem;

    Radio247903_ShowItemInfo(Radio247903 radio247903, AudioItem audioitem) {
        super();
        this$0 = radio247903;
        val$currentItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackTitle = val$currentItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$currentItem.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
