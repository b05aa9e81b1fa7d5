package com.evbetra.qorimerduinternasionalmp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A url without a scheme names a file bundled in the assets, under the
 * playlist's folder; an http or https url names a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track named by the track types array. */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : Type.FILE;
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /** The shared item that stands for no track; compared by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return (url != null) && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return (url != null) && (url.length() > 0) && !url.contains("://");
    }

    /** A remote item's url is a link that can be shared. */
    public boolean isWebLink() {
        return isRemote();
    }

    /**
     * The url without its query, fragment and stream part: a SHOUTcast stream is asked for with a
     * last segment that starts with ';' ("http://host:8000/;stream.mp3" gives "http://host:8000").
     * A trailing '/' is dropped. A file's url keeps its path, so two files differ.
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return "";
        }
        String base = url;
        int cut = base.indexOf('?');
        if (cut >= 0) base = base.substring(0, cut);
        cut = base.indexOf('#');
        if (cut >= 0) base = base.substring(0, cut);
        cut = base.lastIndexOf('/');
        if ((cut >= 0) && base.startsWith(";", cut + 1)) base = base.substring(0, cut);
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if ((a == null) || (b == null)) return false;
        return EqualsUtil.areEqual(a.url, b.url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return EqualsUtil.areEqual(url, other.url) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description) && EqualsUtil.areEqual(artist, other.artist)
                && EqualsUtil.areEqual(album, other.album) && EqualsUtil.areEqual(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return (url != null) ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
