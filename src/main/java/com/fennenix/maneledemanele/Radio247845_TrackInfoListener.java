/*
 * Callback for a finished track-info lookup for one AudioItem on a Radio247845 screen. It closes
 * dialog 3 and clears infoTask and gettingTrackInfo. It fills the track info fields, taking
 * artist, album and year from the TrackInfo when one arrives, and then shows dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247845_TrackInfoListener
    implements TrackInfoCallback
{

    private final AudioItem item;
    private final Radio247845 outer;

    Radio247845_TrackInfoListener(Radio247845 radio, AudioItem item)
    {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, so values from a previously
        // shown track are not kept.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast and scroll are reset on every call, since this path has no Shoutcast data and
        // starts the text at the top.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
