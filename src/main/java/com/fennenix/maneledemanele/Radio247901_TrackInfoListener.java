/*
 * Callback run when a TrackInfo lookup for one AudioItem ends. It clears pendingTask and
 * pendingItem, fills title and description from the item and the tag fields from the TrackInfo,
 * resets the scroll and shows dialog 2.
 */
package com.fennenix.maneledemanele;

/**
 * Fills the track info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Radio247901_TrackInfoListener implements TrackInfoCallback
{
  final Radio247901 outer;
  final AudioItem item;

  Radio247901_TrackInfoListener(final Radio247901 radio, final AudioItem item)
  {
    outer = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    outer.pendingTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    // With no info, the fields are blanked so values from an earlier track are not shown.
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field stays empty on this path even when tag data exists.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Set before showDialog.
    outer.showingTrackInfo = true;
    outer.trackInfoScrollY = 0;
    outer.showDialog(2);
  }
}
