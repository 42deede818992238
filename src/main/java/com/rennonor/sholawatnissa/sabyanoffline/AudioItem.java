/*
 * One track of a playlist, passed between components as a Parcelable. Its url decides whether it
 * is an asset name, a remote address or nothing playable, and matches and areEqual compare tracks
 * by url, title and type.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is either a file name under the playlist's folder in the
 * app's assets, or a remote address (with a scheme such as http://).
 */
public class AudioItem implements Parcelable {

    /**
     * A single shared instance returned by empty(). Its fields are public, so a change to it is
     * seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String url;
    /**
     * Every new item, and every parcel without another name, starts as FILE.
     */
    public PlayerType type = PlayerType.FILE;
    public String album;
    public String artist;
    public String year;

    public AudioItem() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other corrupts every field after it.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        // The type travels by its enum name. A name that matches no constant makes valueOf throw.
        type = PlayerType.valueOf(in.readString());
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for a file in the app's assets: a url without a scheme. */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://");
    }

    /** True when the item has something to play. */
    public boolean isPlayable() {
        return url != null && url.length() > 0;
    }

    /** A remote address is worth showing to a person; an asset's file name is not. */
    public boolean showsUrl() {
        return isPlayable() && !isAsset();
    }

    /** The same track: the same url. */
    public boolean matches(AudioItem other) {
        // A null url never matches, not even another null url.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null and one item are not.
            return a == b;
        }
        // Description, album, artist and year are not compared.
        return a.matches(b) && equal(a.title, b.title) && a.type == b.type;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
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
