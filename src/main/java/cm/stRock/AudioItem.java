/*
 * A Parcelable value for one track. TrackType maps the text values of track type arrays onto enum
 * constants and tells live streams apart. The item combines its type with its uri to decide
 * whether it is an asset, a remote http(s) file or downloadable. For playback comparisons an item
 * is identified by type, uri and title; description and the mutable artist, album and year are
 * ignored.
 */
package cm.stRock;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), how it is reached (trackType), and its texts.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of the track types arrays.
     */
    public enum TrackType {
        ASSET("asset"), URL("url"), STREAM("stream"), PLAYLIST("playlist");

        final String value;

        TrackType(String value) {
            this.value = value;
        }

        /**
         * An unknown or missing type is taken as a remote file.
         */
        static TrackType from(String value) {
            for (TrackType type : values()) {
                // Case-insensitive, so "Asset" and "ASSET" both give ASSET. A null value never
                // matches and falls through to URL.
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return URL;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * The asset this track is, under the given asset folder; a null or empty folder is the root.
     */
    String assetPath(String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
        return folder == null || folder.equals("") ? uri : folder + "/" + uri;
    }

    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // A STREAM with an http uri is not downloadable; only URL-typed items with an http or
        // https uri are.
        return trackType == TrackType.URL && isUrl();
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && trackType == other.trackType
                && (uri == null ? other.uri == null : uri.equals(other.uri))
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its constant name and read back with valueOf. The write order
        // here and the read order in CREATOR must stay identical field for field.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
