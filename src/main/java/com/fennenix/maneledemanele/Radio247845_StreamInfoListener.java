package com.fennenix.maneledemanele;

/**
 * Forwards the resolve result for one AudioItem to the outer Radio247845.
 */
final class Radio247845_StreamInfoListener
    implements StreamInfoTask.ResolveListener
{

    private final AudioItem item;
    private final Radio247845 outer;

    Radio247845_StreamInfoListener(Radio247845 radio247845, AudioItem audioitem)
    {
        super();
        outer = radio247845;
        item = audioitem;
    }

    @Override
    public final void onResolved(TrackResult trackresult)
    {
        outer.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        case -2: 
        default:
            return;

        case -3: 
            outer.lastFailedUrl = s;
            return;

        case -1: 
            outer.lastFailedUrl = s;
            break;
        }
    }
}
