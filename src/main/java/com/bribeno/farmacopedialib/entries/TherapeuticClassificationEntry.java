/*
 * Stores one therapeutic classification as five immutable strings and makes it Parcelable.
 * writeToParcel writes id, name, detail, image and link in that order. CREATOR hands the Parcel to
 * the private constructor, which must consume the strings in the same sequence to restore each
 * field.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

public class TherapeuticClassificationEntry implements Parcelable {
    public final String id;
    public final String name;
    public final String detail;
    public final String image;
    public final String link;

    /**
     * Its key value "id" matches the other entry classes.
     */
    public final static String TAG_THERAPEUTIC_CLASSIFICATION_ID = "id";

    /**
     * Each call allocates a new map containing just this classification's id, so callers may
     * modify the result freely. A null id throws NullPointerException because Hashtable disallows
     * null values.
     */
    public Hashtable<String, String> getIdsHashTable() {
        Hashtable<String, String> ids = new Hashtable<>();
        ids.put(TAG_THERAPEUTIC_CLASSIFICATION_ID, this.id);
        return ids;
    }

    public TherapeuticClassificationEntry(String id, String name, String detail, String image, String link) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.image = image;
        this.link = link;
    }

    private TherapeuticClassificationEntry(Parcel in) {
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeString(image);
        dest.writeString(link);
    }


    public static final Parcelable.Creator<TherapeuticClassificationEntry> CREATOR
            = new Parcelable.Creator<TherapeuticClassificationEntry>() {
        public TherapeuticClassificationEntry createFromParcel(Parcel in) {
            return new TherapeuticClassificationEntry(in);
        }

        // Used by Parcel when unpacking arrays of entries; the slots start null until filled.
        public TherapeuticClassificationEntry[] newArray(int size) {
            return new TherapeuticClassificationEntry[size];
        }
    };
}
