/*
 * Completion callback of a track-info lookup for one AudioItem. It nulls trackInfoTask and
 * gettingTrackInfoItem, so the radio no longer records a running lookup. It takes title and
 * description from the stored item and artist, album and year from the TrackInfo. It then sets
 * showingTrackInfo, resets trackInfoScrollY to 0 and calls showDialog(2) once every field is
 * written.
 */
package com.fennenix.maneledemanele;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Radio248090_TrackInfoListener implements TrackInfoCallback
{
   final Radio248090 radio;
   final AudioItem item;

   Radio248090_TrackInfoListener(Radio248090 radio, AudioItem item)
   {
       this.radio = radio;
       this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
       radio.removeDialog(3);
       radio.trackInfoTask = null;
       radio.gettingTrackInfoItem = null;
       radio.trackInfoTitle = item.title;
       // Without looked-up info, artist, album and year become empty strings rather than null.
       if (trackInfo != null)
       {
           radio.trackInfoArtist = trackInfo.artist;
           radio.trackInfoAlbum = trackInfo.album;
           radio.trackInfoYear = trackInfo.year;
       }
       else
       {
           radio.trackInfoArtist = "";
           radio.trackInfoAlbum = "";
           radio.trackInfoYear = "";
       }
       // Always cleared, since this path has no Shoutcast data.
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       radio.showingTrackInfo = true;
       radio.trackInfoScrollY = 0;
       radio.showDialog(2);
   }
}
