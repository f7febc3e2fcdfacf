package com.fennenix.maneledemanele;

final class Radio247848$17 implements Runnable
{
  final Radio247848 this$0;
  final AudioItem val$track;

  Radio247848$17(Radio247848 radio, AudioItem track)
  {
    this.this$0 = radio;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio247848.access$5200(this.this$0);
    Radio247848.access$5400(this.this$0);
    // Fills the same fields as the track-info callback using only the track's own title and
    // description. It clears the rest so nothing from an earlier track remains.
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio247848.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
