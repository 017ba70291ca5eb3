package com.lordavia.videomp3converter.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Time range of a clip, passed as a Parcelable. Field order in the parcel constructor must match
 * writeToParcel one for one.
 */
public class ClipSegment implements Parcelable {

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
    private int state;
    /**
     * Start and end are doubles; nothing here checks that the start comes before the end.
     */
    private double startTime;
    private double endTime;
    private long createdAt;
    private long updatedAt;
    private String name;
    private long sizeBytes;

    public ClipSegment() {

    }

    /**
     * Reads state, the two times, the two timestamps, the name, then the size. This must mirror
     * writeToParcel exactly.
     */
    private ClipSegment(Parcel source) {
        state = source.readInt();
        startTime = source.readDouble();
        endTime = source.readDouble();
        createdAt = source.readLong();
        updatedAt = source.readLong();
        name = source.readString();
        sizeBytes = source.readLong();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getName() {
        return name;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeDouble(startTime);
        dest.writeDouble(endTime);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(name);
        dest.writeLong(sizeBytes);
    }
}
