/*
 * Runnable bound to a Radio247906 and one AudioItem. Its run method removes dialog 3, nulls
 * infoTask and pendingTrackInfoItem, resets trackInfoScrollY to 0, then writes the fields and
 * opens dialog 2.
 */
package com.fennenix.maneledemanele;

/**
 * Shows the track-info dialog for an item with only its title and description; artist, album, year
 * and shoutcast stay blank.
 */
final class Radio247906_ShowItemInfo implements Runnable {
    final Radio247906 radio;
    final AudioItem item;

    Radio247906_ShowItemInfo(Radio247906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Both references are nulled so no lookup stays recorded as pending.
        radio.infoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoScrollY = 0;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
