/*
 * Describes one audio entry: dates, duration, size, title, uri, path, album and artist, plus flags
 * such as selected, favorite and converted. It moves between components as a Parcelable. The
 * Parcel constructor reads 18 values in exactly the order writeToParcel writes them, and each
 * boolean is encoded as int 1 or 0. Every field has a setter, but dateAdded, deleted, id and the
 * ringtone, notification, music and alarm flags have no getter.
 */
package com.lordavia.videomp3converter.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {

    /**
     * Parcelable entry point; createFromParcel delegates to the private Parcel constructor.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {

        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
    private long dateAdded;
    private long duration;
    private long fileSize;
    private String title;
    private long dateModified;
    private Uri uri;
    private boolean converted;

    private String path;
    private String album;
    private String artist;

    private boolean selected;
    private boolean favorite;
    private boolean deleted;

    private int id;
    private boolean ringtone;
    private boolean notification;
    private boolean music;
    private boolean alarm;

    /**
     * All fields start at Java defaults: zero, false and null.
     */
    public MediaItem() {

    }

    /**
     * converted is declared beside uri but parceled after deleted; both methods agree on that
     * slot, and reordering either one scrambles every value after the change.
     */
    private MediaItem(Parcel source) {
        dateAdded = source.readLong();
        duration = source.readLong();
        fileSize = source.readLong();
        title = source.readString();
        dateModified = source.readLong();
        // Rebuilt with Uri.parse from the string that uri.toString() wrote.
        uri = Uri.parse(source.readString());

        path = source.readString();
        album = source.readString();
        artist = source.readString();

        // Any int other than 1 reads as false, though writeToParcel emits only 1 or 0.
        selected = source.readInt() == 1;
        favorite = source.readInt() == 1;
        deleted = source.readInt() == 1;
        converted = source.readInt() == 1;

        id = source.readInt();
        ringtone = source.readInt() == 1;
        notification = source.readInt() == 1;
        music = source.readInt() == 1;
        alarm = source.readInt() == 1;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dateAdded);
        dest.writeLong(duration);
        dest.writeLong(fileSize);
        // title, path, album and artist may be null; writeString and readString carry null
        // through.
        dest.writeString(title);
        dest.writeLong(dateModified);
        // Requires uri to be set: a null uri throws NullPointerException here, so an item built
        // with the no-argument constructor cannot be parceled until setUri is called.
        dest.writeString(uri.toString());

        dest.writeString(path);
        dest.writeString(album);
        dest.writeString(artist);

        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(converted ? 1 : 0);

        dest.writeInt(id);
        dest.writeInt(ringtone ? 1 : 0);
        dest.writeInt(notification ? 1 : 0);
        dest.writeInt(music ? 1 : 0);
        dest.writeInt(alarm ? 1 : 0);
    }
}
