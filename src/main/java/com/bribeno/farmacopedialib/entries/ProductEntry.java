/*
 * Holds one product listing with its presentation, laboratory name and id, text fields for related
 * drugs, pathologies and therapeutic classifications, and an optional image payload in image_data.
 * The string fields are final, but image_data stays mutable and stays null unless the second
 * constructor or a Parcel supplies it. Parceling writes eleven strings followed by the byte array,
 * and the private Parcel constructor reads them back in that order through CREATOR.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

public class ProductEntry implements Parcelable {
    public final String id;
    public final String name;
    public final String presentation;
    public final String detail;
    public final String laboratory;
    public final String laboratoryId;
    public final String drugs;
    public final String pathologies;
    public final String therapeuticClassifications;
    public final String image;
    public final String link;

    /**
     * Starts null and is the only field that can change after construction.
     */
    public byte[] image_data = null;

    public final static String TAG_PRODUCT_ID = "id";
    public final static String TAG_LABORATORY_ID = "laboratoryId";

    private ProductEntry(Parcel in) {
        id = in.readString();
        name = in.readString();
        presentation = in.readString();
        detail = in.readString();
        laboratory = in.readString();
        laboratoryId = in.readString();
        drugs = in.readString();
        pathologies = in.readString();
        therapeuticClassifications = in.readString();
        image = in.readString();
        link = in.readString();
        // Any exception while reading the trailing array is swallowed. This leaves image_data null
        // while keeping the string fields already read.
        try {
            image_data = in.createByteArray();
        } catch (Exception e){}
    }

    public ProductEntry(String id, String name, String presentation, String detail, String laboratory, String laboratoryId, String drugs, String pathologies, String therapeuticClassifications, String image, String link) {
        this.id = id;
        this.name = name;
        this.presentation = presentation;
        this.detail = detail;
        this.laboratory = laboratory;
        this.laboratoryId = laboratoryId;
        this.drugs = drugs;
        this.pathologies = pathologies;
        this.therapeuticClassifications = therapeuticClassifications;
        this.image = image;
        this.link = link;
    }

    /**
     * Same as the eleven-string constructor, but it also stores the given image bytes by
     * reference, without copying them.
     */
    public ProductEntry(String id, String name, String presentation, String detail, String laboratory, String laboratoryId, String drugs, String pathologies, String therapeuticClassifications, String image, String link, byte[] image_data) {
        this.id = id;
        this.name = name;
        this.presentation = presentation;
        this.detail = detail;
        this.laboratory = laboratory;
        this.laboratoryId = laboratoryId;
        this.drugs = drugs;
        this.pathologies = pathologies;
        this.therapeuticClassifications = therapeuticClassifications;
        this.image = image;
        this.link = link;
        this.image_data = image_data;
    }

    /**
     * Unlike the other entries, this map has two keys, "id" and "laboratoryId". If either value is
     * null, Hashtable.put throws NullPointerException, so both must be set before calling.
     */
    public Hashtable<String, String> getIdsHashTable() {
        Hashtable<String, String> ids = new Hashtable<>();
        ids.put(TAG_PRODUCT_ID, this.id);
        ids.put(TAG_LABORATORY_ID, this.laboratoryId);
        return ids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(presentation);
        dest.writeString(detail);
        dest.writeString(laboratory);
        dest.writeString(laboratoryId);
        dest.writeString(drugs);
        dest.writeString(pathologies);
        dest.writeString(therapeuticClassifications);
        dest.writeString(image);
        dest.writeString(link);
        // Written last so the Parcel constructor can read all eleven strings before the array.
        dest.writeByteArray(image_data);
    }


    public static final Parcelable.Creator<ProductEntry> CREATOR
            = new Parcelable.Creator<ProductEntry>() {
        public ProductEntry createFromParcel(Parcel in) {
            return new ProductEntry(in);
        }

        public ProductEntry[] newArray(int size) {
            return new ProductEntry[size];
        }
    };
}
