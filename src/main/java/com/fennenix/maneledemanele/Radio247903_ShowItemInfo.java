/*
 * Runnable on a Radio247903, whose fields here are named trackTitle, trackArtist and so on. Its
 * run method clears infoTask and gettingTrackInfo, resets trackInfoScrollY, then opens dialog 2
 * from the item alone.
 */
package com.fennenix.maneledemanele;

/**
 * Shows the item's own title and description with the artist, album, year and shoutcast fields
 * blank, replacing dialog 3 with dialog 2.
 */
final class Radio247903_ShowItemInfo implements Runnable {

    final Radio247903 outer;

    final AudioItem item;

    Radio247903_ShowItemInfo(Radio247903 radio, AudioItem item) {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        // gettingTrackInfo is nulled together with infoTask, so neither keeps a reference after
        // this runs.
        outer.gettingTrackInfo = null;
        outer.trackInfoScrollY = 0;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
