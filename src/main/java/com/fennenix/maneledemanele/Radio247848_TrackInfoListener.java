/*
 * Turns the info lookup for one captured AudioItem into the dialog 2 display on the Radio247848
 * activity. onTrackInfo ends the pending request by nulling trackInfoTask and pendingTrackItem,
 * fills the track-info fields from the item and the result, sets showingTrackInfo and zeroes the
 * scroll offset before it opens the dialog.
 */
package com.fennenix.maneledemanele;

final class Radio247848_TrackInfoListener implements TrackInfoCallback
{
  final Radio247848 outer;
  final AudioItem item;

  Radio247848_TrackInfoListener(Radio247848 radio, AudioItem track)
  {
    this.outer = radio;
    this.item = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year so values from an earlier track are not shown.
    // Title and description always come from the track itself.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The Shoutcast status never comes from this callback, so it is always blank on this path.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.trackInfoScrollY = 0;
    this.outer.showDialog(2);
  }
}
