/*
 * Immutable value parsed from a status page, with one shared all-zero instance standing for no
 * result.
 */
package com.fennenix.maneledemanele;

/**
 * Status of a stream server, as its 7.html page gives it:
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
public class TrackResult {
    /**
     * Because comparison is by reference, a parsed page that is all zeros with an empty title is
     * still not taken for this instance.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the server is online. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, which is how getSongTitle keeps its non-null
        // promise.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The title the server is playing now; never null.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared "no result" instance; callers compare it by reference.
     */
    public static TrackResult empty() {
        return EMPTY;
    }
}
