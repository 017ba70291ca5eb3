/*
 * Value holder for one clip, passed between components through Parcel and rebuilt by CREATOR via
 * the private Parcel constructor. Setters fill all seven fields, but only duration, path and
 * sizeBytes have getters.
 */
package com.lordavia.videomp3converter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video row from MediaStore, passed as a Parcelable. Field order in the parcel constructor
 * must match writeToParcel one for one.
 */
public class ClipSegment implements Parcelable {

    /**
     * Parcelable entry point; newArray only allocates an empty typed array of the requested size.
     */
    public static final Creator<ClipSegment> CREATOR = new Creator<ClipSegment>() {

        @Override
        public ClipSegment createFromParcel(Parcel source) {
            return new ClipSegment(source);
        }

        @Override
        public ClipSegment[] newArray(int size) {
            return new ClipSegment[size];
        }
    };
    private int id;
    private double latitude;
    private double longitude;
    private long date;
    private long duration;
    private String path;
    private long sizeBytes;

    /**
     * Leaves the numbers at zero and path null; Parcel carries a null string through writeString
     * and readString as null.
     */
    public ClipSegment() {

    }

    /**
     * Reads id, latitude, longitude, date, duration, path, then size. This must mirror
     * writeToParcel exactly.
     */
    private ClipSegment(Parcel source) {
        id = source.readInt();
        latitude = source.readDouble();
        longitude = source.readDouble();
        date = source.readLong();
        duration = source.readLong();
        path = source.readString();
        sizeBytes = source.readLong();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field needs a write appended here and a read at the same position in the Parcel
        // constructor; any mismatch shifts every later value.
        dest.writeInt(id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(date);
        dest.writeLong(duration);
        dest.writeString(path);
        dest.writeLong(sizeBytes);
    }
}
