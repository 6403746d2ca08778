/*
 * Describes one playlist track and tells AudioService how to open it. The Type decides whether the
 * uri is resolved inside the playlist's asset folder or handed to MediaPlayer as a URL, whether
 * the track may be cached and whether it can seek. A track's identity is its uri alone, so two
 * items with different titles but the same uri count as the same track. Items travel as
 * Parcelables, for example in the service's state broadcasts.
 */
package com.mivorio.dev689882.app761068;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist's folder), a remote file
 * or a live stream (uri a URL).
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Type {
        ASSET,
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /**
     * Starts as FILE, but the constructor overwrites it with whatever it is given, null included.
     */
    public Type type = Type.FILE;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    /** Whether both name the same track; false when the first is null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /** Whether the other item is the same track (same uri). */
    public boolean matches(AudioItem other) {
        // A null uri never matches, so two empty() placeholders are not the same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files may be downloaded to the cache; assets and live streams may not. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /** Whether the uri is worth sharing (anything that is not inside the app). */
    public boolean showsUri() {
        return type != Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The write order here must match the read order in createFromParcel.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri first, but the parcel holds title and description first.
            // So uri is passed as null here and read next, and the null type is replaced below.
            AudioItem item = new AudioItem(null, in.readString(), in.readString(), null);
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
