/*
 * Runnable that replaces dialog 3 with dialog 2, filling the activity's track-info fields from one
 * AudioItem without any tag lookup.
 */
package com.fennenix.maneledemanele;

final class Radio247898_ShowItemInfo implements Runnable {
    final Radio247898 radio;
    final AudioItem item;

    Radio247898_ShowItemInfo(Radio247898 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing the task and the item marks that no lookup is pending any more.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // The tag fields get empty strings because this path has no TrackInfo to copy from.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
