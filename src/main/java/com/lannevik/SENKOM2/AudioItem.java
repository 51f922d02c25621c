package com.lannevik.SENKOM2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a URL, or for an ASSET track a file name inside the
 * playlist's asset folder (Playlist.getFolder()). Null texts are kept as "".
 */
public class AudioItem implements Parcelable {

    private final String uri;
    private final String title;
    private final String description;
    private final SourceType sourceType;
    private final String artist;
    private final String album;
    private final String year;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this(uri, title, description, sourceType, "", "", "");
    }

    public AudioItem(String uri, String title, String description, SourceType sourceType,
            String artist, String album, String year) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.sourceType = sourceType;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /** The address is worth sharing when it is a URL, not an asset file name. */
    public boolean isUriShared() {
        return sourceType != SourceType.ASSET;
    }

    /** Only whole files at a URL can be downloaded into the cache. */
    public boolean isCacheable() {
        return sourceType == SourceType.FILE;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /** Same track: same address, title and source type. False when either is null. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri.equals(b.uri) && a.title.equals(b.title)
                && a.sourceType == b.sourceType;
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
        dest.writeString(sourceType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
