package com.fennenix.maneledemanele;

final class Radio247848_TrackInfoListener implements TrackInfoCallback
{
  final Radio247848 this$0;
  final AudioItem val$track;

  Radio247848_TrackInfoListener(Radio247848 radio, AudioItem track)
  {
    this.this$0 = radio;
    this.val$track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$track.title;
    // A null result clears artist, album and year so values from an earlier track are not shown.
    // Title and description always come from the track itself.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
  }
}
