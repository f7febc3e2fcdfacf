/*
 * An immutable track record whose text fields are never null, with its kind in Type. The uri
 * decides how it is reached: no scheme means an asset, http or https means remote, and only remote
 * items are downloadable. Items travel between components as Parcelables and are compared by uri,
 * title, description and type only.
 */
package com.fennenix.maneledemanele;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist's folder), a remote
 * file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of entry a playlist can hold.
     */
    public enum Type {
        FILE,
        LIVE_STREAM,
        PLAYLIST;

        /**
         * Parses a track_types entry by name, ignoring case; anything else is a FILE.
         */
        public static Type fromString(String s) {
            if (s != null) {
                for (Type t : values()) {
                    // Example: " Live_Stream " matches LIVE_STREAM after trimming; "radio", "" or
                    // null give FILE.
                    if (t.name().equalsIgnoreCase(s.trim())) {
                        return t;
                    }
                }
            }
            return FILE;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Returned by empty(); all its text is "" and its type FILE, so it is neither an asset nor
     * remote.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    /**
     * Leaves artist, album and year empty.
     */
    AudioItem(String uri, String title, String description, Type type) {
        this(uri, title, description, "", "", "", type);
    }

    AudioItem(String uri, String title, String description, String artist, String album,
              String year, Type type) {
        // Null text becomes "", so comparisons and the uri tests can call methods on every field.
        this.uri = orEmpty(uri);
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        this.artist = orEmpty(artist);
        this.album = orEmpty(album);
        this.year = orEmpty(year);
        // A null type falls back to FILE.
        this.type = type != null ? type : Type.FILE;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * The one shared empty item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The uri names a bundled asset: it has no scheme.
     */
    public boolean isAsset() {
        return uri.length() > 0 && !uri.contains("://");
    }

    /**
     * The uri is a web URL.
     */
    public boolean isRemote() {
        String lower = uri.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The item can be downloaded into the cache: a remote file.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem o) {
        return areSame(this, o);
    }

    /**
     * Null-safe equality over uri, title, description and type.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Artist, album and year are left out, so items differing only there count as the same.
        return a.uri.equals(b.uri) && a.title.equals(b.title)
                && a.description.equals(b.description) && a.type == b.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in the order createFromParcel reads them back; a change on one side needs
        // the same change on the other.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels by name and is parsed back with fromString, which maps unknown names to
        // FILE.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(),
                    Type.fromString(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
