/*
 * Runnable built with one Radio247901 and one AudioItem. Its run method swaps dialog 3 for dialog
 * 2 after resetting the scroll and clearing the pending lookup.
 */
package com.fennenix.maneledemanele;

/**
 * Shows the item's own title and description with no lookup, leaving artist, album and year blank.
 */
final class Radio247901_ShowItemInfo implements Runnable
{
  final Radio247901 outer;
  final AudioItem item;

  Radio247901_ShowItemInfo(final Radio247901 radio, final AudioItem item)
  {
    outer = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Nulling pendingTask and pendingItem records that no lookup is in progress for any item.
    outer.pendingTask = null;
    outer.pendingItem = null;
    outer.trackInfoScrollY = 0;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
