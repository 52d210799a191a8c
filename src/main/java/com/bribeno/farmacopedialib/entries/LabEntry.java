/*
 * Carries a laboratory's contact and location data as ten immutable strings, made Parcelable so
 * they can cross Android component boundaries. Both the public constructor and the Parcel path
 * assign every field once. The Parcel path depends on matching the exact ten-field order of
 * writeToParcel.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

public class LabEntry implements Parcelable {
    public final String id;
    public final String name;
    public final String address;
    public final String email;
    public final String phone;
    public final String web;
    public final String detail;
    public final String geo;
    public final String image;
    public final String link;

    public final static String TAG_LAB_ID = "id";

    /**
     * Only the id goes into the map under the "id" key, none of the contact fields. A null id
     * makes Hashtable.put throw NullPointerException.
     */
    public Hashtable<String, String> getIdsHashTable() {
        Hashtable<String, String> ids = new Hashtable<>();
        ids.put(TAG_LAB_ID, this.id);
        return ids;
    }

    public LabEntry(String id, String name, String address, String email, String phone, String web, String detail, String geo, String image, String link) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.email = email;
        this.phone = phone;
        this.web = web;
        this.detail = detail;
        this.geo = geo;
        this.image = image;
        this.link = link;
    }

    /**
     * Field order here, from id through geo to link, mirrors writeToParcel. Adding a field means
     * inserting it at the same position in both methods, or every later field reads its
     * neighbour's value.
     */
    private LabEntry(Parcel in) {
        id = in.readString();
        name = in.readString();
        address = in.readString();
        email = in.readString();
        phone = in.readString();
        web = in.readString();
        detail = in.readString();
        geo = in.readString();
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
        dest.writeString(address);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(web);
        dest.writeString(detail);
        dest.writeString(geo);
        dest.writeString(image);
        dest.writeString(link);
    }


    public static final Parcelable.Creator<LabEntry> CREATOR
            = new Parcelable.Creator<LabEntry>() {
        public LabEntry createFromParcel(Parcel in) {
            return new LabEntry(in);
        }

        public LabEntry[] newArray(int size) {
            return new LabEntry[size];
        }
    };
}
