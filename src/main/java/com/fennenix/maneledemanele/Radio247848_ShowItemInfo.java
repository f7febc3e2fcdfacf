/*
 * Runs as a Runnable that opens dialog 2 on the Radio247848 activity for one captured AudioItem
 * when no looked-up track info exists. It drops the outer's pending task and item and resets the
 * scroll offset before the fields are written, so the display starts clean.
 */
package com.fennenix.maneledemanele;

final class Radio247848_ShowItemInfo implements Runnable
{
  final Radio247848 outer;
  final AudioItem item;

  Radio247848_ShowItemInfo(Radio247848 radio, AudioItem track)
  {
    this.outer = radio;
    this.item = track;
  }

  @Override
  public final void run()
  {
    // Dialog 3 goes first, so it is already closed when dialog 2 opens at the end of run.
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackItem = null;
    this.outer.trackInfoScrollY = 0;
    // Fills the same fields as the track-info callback using only the track's own title and
    // description. It clears the rest so nothing from an earlier track remains.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
