package com.fennenix.maneledemanele;

/**
 * Forwards the resolve result for one AudioItem to the outer Radio247845.
 */
final class Radio247845_StreamInfoListener
    implements StreamInfoTask.ResolveListener
{

    private final AudioItem item;
    private final Radio247845 outer;

    Radio247845_StreamInfoListener(Radio247845 radio, AudioItem item)
    {
        super();
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -3 and -1 both store the URL in lastFailedUrl. The return after -3 and the break
        // after -1 end the method the same way. Code -2 and every other code return without
        // touching it.
        switch(code)
        {
        case -2: 
        default:
            return;

        case -3: 
            outer.lastFailedUrl = url;
            return;

        case -1: 
            outer.lastFailedUrl = url;
            break;
        }
    }
}
