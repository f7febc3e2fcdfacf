package com.fennenix.maneledemanele;

final class Radio247905_TrackInfoListener implements TrackInfoCallback {
    final Radio247905 owner;
    final AudioItem item;

    Radio247905_TrackInfoListener(Radio247905 this$0, AudioItem item) {
        this.owner = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo mTrackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        if (mTrackInfo != null) {
            this.owner.trackInfoArtist = mTrackInfo.artist;
            this.owner.trackInfoAlbum = mTrackInfo.album;
            this.owner.trackInfoYear = mTrackInfo.year;
        }
        // The description comes from the item, whether or not track info arrived.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        // Every field is assigned before dialog 2 is shown.
        this.owner.showDialog(2);
    }
}
