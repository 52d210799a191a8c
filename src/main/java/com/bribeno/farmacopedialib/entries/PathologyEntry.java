/*
 * Represents one pathology record with an id, name, detail text, image reference and link, all
 * immutable after construction. Android recreates it from a Parcel via CREATOR, which calls the
 * private constructor that reads the strings back in the order writeToParcel wrote them.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

public class PathologyEntry implements Parcelable {
    public final String id;
    public final String name;
    public final String detail;
    public final String image;
    public final String link;

    public final static String TAG_PATHOLOGY_ID = "id";

    /**
     * Returns a new single-entry map keyed "id". Hashtable forbids nulls, so a null id throws
     * NullPointerException here.
     */
    public Hashtable<String, String> getIdsHashTable() {
        Hashtable<String, String> ids = new Hashtable<>();
        ids.put(TAG_PATHOLOGY_ID, this.id);
        return ids;
    }

    public PathologyEntry(String id, String name, String detail, String image, String link) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.image = image;
        this.link = link;
    }

    private PathologyEntry(Parcel in) {
        id = in.readString();
        name = in.readString();
        detail = in.readString();
        image = in.readString();
        link = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored; the five strings are written the same way on every call.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeString(image);
        dest.writeString(link);
    }


    public static final Parcelable.Creator<PathologyEntry> CREATOR
            = new Parcelable.Creator<PathologyEntry>() {
        public PathologyEntry createFromParcel(Parcel in) {
            return new PathologyEntry(in);
        }

        public PathologyEntry[] newArray(int size) {
            return new PathologyEntry[size];
        }
    };
}
