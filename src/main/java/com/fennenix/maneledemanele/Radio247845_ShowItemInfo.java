/*
 * Runnable that closes dialog 3 on a Radio247845 screen and clears infoTask and gettingTrackInfo.
 * It fills the track info fields from a single AudioItem, with artist, album, year and shoutcast
 * blank, and then shows dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247845_ShowItemInfo
    implements Runnable
{

    private final Radio247845 outer;
    private final AudioItem item;

    Radio247845_ShowItemInfo(Radio247845 radio, AudioItem item)
    {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;
        // Scroll offset is reset before the dialog opens, so text from an earlier track does not
        // leave the view scrolled down.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The flag is raised before showDialog, so the screen already marks track info as showing
        // when dialog 2 is created.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
