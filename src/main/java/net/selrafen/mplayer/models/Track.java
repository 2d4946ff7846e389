/*
 * Holds one track's bilingual title, display name, artist and album, its source location, art URL,
 * size, length and album id, with plain getters and setters. writeToParcel and the private Parcel
 * constructor must write and read the fields in exactly the same order and types, because a Parcel
 * carries no field names. CREATOR is what Android uses to rebuild Tracks, one at a time or as
 * arrays.
 */
package net.selrafen.mplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playlist entry. It travels in bundles as a parcelable list, so every field is parcelled.
 * The M fields hold the Myanmar text, the others the English text.
 */
public class Track implements Parcelable {
    private long id;
    private String title, mTitle, displayName, mDisplayName;
    private String artist, mArtist, album, mAlbum;
    private String data, albumImage;
    private long size;
    private long duration;
    private int album_id;

    /**
     * Lets callers build a Track through the setters; strings start null and numbers zero.
     */
    public Track() {
    }

    /**
     * Reads the fourteen values in the order writeToParcel writes them, id first and album_id
     * last. A new field must go at the same place in both methods, or every later field is read
     * from the wrong bytes.
     */
    private Track(Parcel in) {
        id = in.readLong();
        title = in.readString();
        mTitle = in.readString();
        displayName = in.readString();
        mDisplayName = in.readString();
        artist = in.readString();
        mArtist = in.readString();
        album = in.readString();
        mAlbum = in.readString();
        data = in.readString();
        albumImage = in.readString();
        size = in.readLong();
        duration = in.readLong();
        album_id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(mTitle);
        out.writeString(displayName);
        out.writeString(mDisplayName);
        out.writeString(artist);
        out.writeString(mArtist);
        out.writeString(album);
        out.writeString(mAlbum);
        out.writeString(data);
        out.writeString(albumImage);
        out.writeLong(size);
        out.writeLong(duration);
        out.writeInt(album_id);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are set.
        return 0;
    }

    /**
     * Must be public, static and named CREATOR for the parcelling framework to find it.
     */
    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        // Used when a Track array is read back; its slots start null.
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getMTitle() { return mTitle; }
    public void setMTitle(String mTitle) { this.mTitle = mTitle; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getMDisplayName() { return mDisplayName; }
    public void setMDisplayName(String mDisplayName) { this.mDisplayName = mDisplayName; }

    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }

    public String getMArtist() { return mArtist; }
    public void setMArtist(String mArtist) { this.mArtist = mArtist; }

    public String getAlbum() { return album; }
    public void setAlbum(String album) { this.album = album; }

    public String getMAlbum() { return mAlbum; }
    public void setMAlbum(String mAlbum) { this.mAlbum = mAlbum; }

    /** The remote URL, or the local file path once the track is cached. */
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getAlbumImage() { return albumImage; }
    public void setAlbumImage(String albumImage) { this.albumImage = albumImage; }

    /** File size in bytes. */
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    /** Length in milliseconds. */
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    /**
     * The album's numeric id, kept apart from the album name strings.
     */
    public int getAlbum_id() { return album_id; }
    public void setAlbum_id(int album_id) { this.album_id = album_id; }
}
