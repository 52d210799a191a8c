/*
 * Holds one drug record as five immutable strings and lets Android pass it between components as a
 * Parcelable. writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an instance
 * through the private Parcel constructor, which must read them back in that same order.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

public class DrugEntry implements Parcelable {
    public final String id;
    public final String name;
    public final String detail;
    public final String image;
    public final String link;

    public final static String TAG_DRUG_ID = "id";

    /**
     * Returns a fresh one-key map from "id" to this entry's id. Hashtable rejects null values, so
     * a null id makes the put throw NullPointerException.
     */
    public Hashtable<String, String> getIdsHashTable() {
        Hashtable<String, String> ids = new Hashtable<>();
        ids.put(TAG_DRUG_ID, this.id);
        return ids;
    }

    public DrugEntry(String id, String name, String detail, String image, String link) {
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.image = image;
        this.link = link;
    }

    /**
     * Reads id, name, detail, image and link in the order writeToParcel wrote them; swapping two
     * reads would silently exchange those fields.
     */
    private DrugEntry(Parcel in) {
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

    public static final Parcelable.Creator<DrugEntry> CREATOR
            = new Parcelable.Creator<DrugEntry>() {
        public DrugEntry createFromParcel(Parcel in) {
            return new DrugEntry(in);
        }

        public DrugEntry[] newArray(int size) {
            return new DrugEntry[size];
        }
    };
}
