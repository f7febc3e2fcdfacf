/*
 * Callback that receives the TrackInfo for one AudioItem. It clears the pending lookup state on
 * the activity and copies title and description from the item. It takes artist, album and year
 * from the TrackInfo, then opens dialog 2.
 */
package com.fennenix.maneledemanele;

final class Radio247898_TrackInfoListener implements TrackInfoCallback {
    final Radio247898 radio;
    final AudioItem item;

    Radio247898_TrackInfoListener(Radio247898 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog; only the tag fields fall back to empty strings.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blank for items shown here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // The scroll position goes back to 0 for each new result.
        radio.trackInfoScrollY = 0;
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        radio.showDialog(2);
    }
}
