/*
 * Runnable that closes dialog 3 on a Radio247847 screen and clears trackInfoTask and pendingTrack.
 * It fills the track info fields from a single AudioItem, with artist, album, year and shoutcast
 * set to empty strings, and then shows dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247847_ShowItemInfo implements Runnable {
	final Radio247847 owner;
    final AudioItem item;

    Radio247847_ShowItemInfo(Radio247847 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        // Scroll is reset to 0 before any field is written, so dialog 2 opens at the top.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set just before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
