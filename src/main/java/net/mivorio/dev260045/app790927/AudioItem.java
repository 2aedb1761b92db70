package net.mivorio.dev260045.app790927;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote audio file, a bundled asset (relative to the
 * playlist's folder) or a not yet expanded playlist file. Immutable; Parcelable so that screens can
 * keep it in their saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, parsed from the stations' track_types strings (live, remote, asset, playlist). */
    public enum MediaType {
        LIVE, REMOTE, ASSET, PLAYLIST;

        /** True for an endless live stream, which has no file to download, tag or set as ringtone. */
        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, MediaType.REMOTE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final MediaType type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year,
            MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The item that stands for "no track": its empty uri matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A bundled asset, opened as {@code folder + "/" + uri} from the APK's assets. */
    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    /** The uri is an http(s) URL, worth showing or sharing. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote audio file that the cache can download. */
    public boolean isDownloadable() {
        return type == MediaType.REMOTE && isRemote();
    }

    /** Same track: same uri, title and type. Null-safe. */
    public boolean isSameAs(AudioItem other) {
        return other != null && (other == this || (equal(uri, other.uri) && equal(title, other.title)
                && type == other.type));
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), MediaType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
