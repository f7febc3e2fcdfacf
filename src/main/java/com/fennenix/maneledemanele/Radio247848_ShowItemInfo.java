package com.fennenix.maneledemanele;

final class Radio247848_ShowItemInfo implements Runnable
{
  final Radio247848 this$0;
  final AudioItem val$track;

  Radio247848_ShowItemInfo(Radio247848 radio, AudioItem track)
  {
    this.this$0 = radio;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoScrollY = 0;
    // Fills the same fields as the track-info callback using only the track's own title and
    // description. It clears the rest so nothing from an earlier track remains.
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
