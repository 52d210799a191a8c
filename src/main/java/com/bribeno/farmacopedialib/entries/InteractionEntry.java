/*
 * Describes an interaction between a named item and the one it interacts with, plus a detail text
 * and an image reference, all immutable. The Parcel constructor reads the five strings in exactly
 * the order writeToParcel writes them, with name_interacting third, and CREATOR uses that
 * constructor to rebuild entries.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

public class InteractionEntry implements Parcelable {
    public final String id;
    public final String name;
    public final String name_interacting;
    public final String detail;
    public final String image;

    public final static String TAG_INTERACTION_ID = "id";

    /**
     * Builds a new map holding only the "id" key for this interaction. A null id throws
     * NullPointerException, since Hashtable forbids null values.
     */
    public Hashtable<String, String> getIdsHashTable() {
        Hashtable<String, String> ids = new Hashtable<>();
        ids.put(TAG_INTERACTION_ID, this.id);
        return ids;
    }

    public InteractionEntry(String id, String name, String name_interacting, String detail, String image) {
        this.id = id;
        this.name = name;
        this.name_interacting = name_interacting;
        this.detail = detail;
        this.image = image;
    }

    private InteractionEntry(Parcel in) {
        id = in.readString();
        name = in.readString();
        name_interacting = in.readString();
        detail = in.readString();
        image = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(name_interacting);
        dest.writeString(detail);
        dest.writeString(image);
    }

    public static final Parcelable.Creator<InteractionEntry> CREATOR
            = new Parcelable.Creator<InteractionEntry>() {
        public InteractionEntry createFromParcel(Parcel in) {
            return new InteractionEntry(in);
        }

        // Allocates an empty array of the given size for Parcel to fill when unpacking arrays of
        // entries.
        public InteractionEntry[] newArray(int size) {
            return new InteractionEntry[size];
        }
    };
}
