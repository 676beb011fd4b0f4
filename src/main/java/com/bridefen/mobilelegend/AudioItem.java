package com.bridefen.mobilelegend;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a remote playlist file.
 */
public class AudioItem implements Parcelable {
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * The kind of track, as named in the track types array.
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Whether the track is a live stream, which has no end and can't be downloaded
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type from the track types array ("asset", "file", "stream", "playlist"), in any
         * letter case
         */
        public static Type parse(String s) {
            return valueOf(s.trim().toUpperCase(Locale.US));
        }
    }

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that stands for no track: it has no url and matches no other item.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    /**
     * Whether the url is a path in the app's assets (under the playlist's assetsFolder when set)
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Whether the track is a remote file that can be downloaded
     */
    public boolean isCacheable() {
        return (type == Type.FILE) && isHttpUrl(url);
    }

    /**
     * Whether the url can be handed to others: a remote http(s) url, not an asset path
     */
    public boolean isUrlShareable() {
        return (type != Type.ASSET) && isHttpUrl(url);
    }

    private static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        final String LOWER = url.trim().toLowerCase(Locale.US);
        return LOWER.startsWith("http://") || LOWER.startsWith("https://");
    }

    /**
     * The url without surrounding white space and trailing slashes; "" for null. Letter case is
     * kept, callers compare ignoring it.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Whether both items are tracks with the same url (after normalizeUrl, ignoring letter case)
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.url != null) && (b.url != null)
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem OTHER = (AudioItem) o;
        return equal(url, OTHER.url) && equal(title, OTHER.title)
                && equal(description, OTHER.description) && (type == OTHER.type);
    }

    private static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = (url != null) ? url.hashCode() : 0;
        result = 31 * result + ((title != null) ? title.hashCode() : 0);
        result = 31 * result + ((description != null) ? description.hashCode() : 0);
        return 31 * result + ((type != null) ? type.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem ITEM = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            ITEM.artist = in.readString();
            ITEM.album = in.readString();
            ITEM.year = in.readString();
            final String TYPE = in.readString();
            ITEM.type = (TYPE != null) ? Type.valueOf(TYPE) : null;
            return ITEM;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
