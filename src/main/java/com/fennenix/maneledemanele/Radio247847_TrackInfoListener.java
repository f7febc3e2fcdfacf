/*
 * Callback for a finished track-info lookup for one AudioItem on a Radio247847 screen. It closes
 * dialog 3 and clears trackInfoTask and pendingTrack. It fills the trackInfo fields from the item
 * and from the TrackInfo when one arrives, then shows dialog 2 with showingTrackInfo set and the
 * scroll reset.
 */
package com.fennenix.maneledemanele;

final class Radio247847_TrackInfoListener implements TrackInfoCallback {
	final Radio247847 owner;
    final AudioItem item;

    Radio247847_TrackInfoListener(Radio247847 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two never appear together.
        owner.removeDialog(3);
        // Clearing the task and pending track before writing the fields marks the lookup as
        // finished on the owner.
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
        // The title always comes from the AudioItem, never from the TrackInfo.
        owner.trackInfoTitle = item.title;
        // A null result leaves blank strings rather than nulls, so the fields never hold null from
        // this path.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, since this path never sets it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // Scroll is reset to 0 so dialog 2 shows the new text from the top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
