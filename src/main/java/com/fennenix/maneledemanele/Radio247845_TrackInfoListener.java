package com.fennenix.maneledemanele;

final class Radio247845_TrackInfoListener
    implements TrackInfoCallback
{

    private final AudioItem item;
    private final Radio247845 outer;

    Radio247845_TrackInfoListener(Radio247845 radio247845, AudioItem audioitem)
    {
        super();
        outer = radio247845;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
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
