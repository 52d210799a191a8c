/*
 * Wraps a single news identifier so it can be carried in a Parcel: writeToParcel stores the id as
 * one string, and CREATOR rebuilds the entry by reading that string back.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

public class ImportantNewsEntry implements Parcelable {
    public final String id;

    public ImportantNewsEntry(String id) {
        this.id = id;
    }

    private ImportantNewsEntry(Parcel in) {
        id = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero signals no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }


    public static final Parcelable.Creator<ImportantNewsEntry> CREATOR
            = new Parcelable.Creator<ImportantNewsEntry>() {
        public ImportantNewsEntry createFromParcel(Parcel in) {
            return new ImportantNewsEntry(in);
        }

        public ImportantNewsEntry[] newArray(int size) {
            return new ImportantNewsEntry[size];
        }
    };

}
