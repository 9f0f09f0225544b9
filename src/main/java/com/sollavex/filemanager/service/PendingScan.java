/*
 * Carries one queued file-scan request (path, location scheme and key, date, and deleted,
 * directory and clear-before-scan flags) and lets it cross process or Intent boundaries as a
 * Parcelable. writeToParcel flattens the fields in a fixed order, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.sollavex.filemanager.service;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class PendingScan implements Parcelable {
    public String filePath;
    public boolean deleted;
    public boolean isDirectory;
    public boolean clearBeforeScan;
    public String locationScheme;
    public int locationKey;
    public long fileDate;

    public PendingScan(String filePath, String locationScheme, int locationKey,
                       long fileDate, boolean deleted, boolean isDirectory, boolean clearBeforeScan) {
        this.filePath = filePath;
        this.deleted = deleted;
        this.isDirectory = isDirectory;
        this.clearBeforeScan = clearBeforeScan;
        this.locationScheme = locationScheme;
        this.locationKey = locationKey;
        this.fileDate = fileDate;
    }

    /**
     * Both strings must be non-null. For example, filePath "abc" and locationScheme "file" give
     * (24 + 3 + 4) * 2 = 62.
     */
    public int dataSize() {
        return (24 + filePath.length() + locationScheme.length()) * 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(isDirectory ? 1 : 0);
        dest.writeInt(clearBeforeScan ? 1 : 0);
        dest.writeString(locationScheme);
        dest.writeInt(locationKey);
        dest.writeLong(fileDate);
    }

    public static final Parcelable.Creator<PendingScan> CREATOR = new Parcelable.Creator<PendingScan>() {
        @Override
        public PendingScan createFromParcel(Parcel source) {
            return new PendingScan(source);
        }

        @Override
        public PendingScan[] newArray(int size) {
            return new PendingScan[size];
        }
    };

    /**
     * Any nonzero int reads back as true.
     */
    private PendingScan(Parcel source) {
        filePath = source.readString();
        deleted = source.readInt() != 0;
        isDirectory = source.readInt() != 0;
        clearBeforeScan = source.readInt() != 0;
        locationScheme = source.readString();
        locationKey = source.readInt();
        fileDate = source.readLong();
    }
}
