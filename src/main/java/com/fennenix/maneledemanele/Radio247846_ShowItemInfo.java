/*
 * Runnable that closes dialog 3 on a Radio247846 screen and clears infoTask and trackInfoItem. It
 * fills the track info fields from a single AudioItem, with artist, album, year and shoutcast
 * blank, and then shows dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247846_ShowItemInfo implements Runnable {
    final Radio247846 radio;
    final AudioItem item;

    Radio247846_ShowItemInfo(Radio247846 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() { // Only very basic track info available
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        // Scroll is reset to 0 so dialog 2 opens at the top of the text.
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // showingTrackInfo is raised before showDialog, so the screen already sees the dialog as
        // active when dialog 2 is created.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
