/*
 * An immutable news record that can be passed in an Intent or Bundle as a Parcel. writeToParcel
 * writes the three strings and the private Parcel constructor reads them back in the same order.
 * CREATOR is the static factory the platform uses to rebuild records and arrays.
 */
package com.bribeno.farmacopedialib.entries;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable news record: id, title and HTML content, in that order in the parcel.
 */
public class NewsEntry implements Parcelable {
    public final String id;
    public final String title;
    public final String content;

    public NewsEntry(String id, String title, String content) {
        this.id = id;
        this.title = title;
        this.content = content;
    }

    /**
     * The reads must follow the order of writeToParcel exactly; swapping two of them would
     * silently swap their values.
     */
    private NewsEntry(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
    }

    public static final Parcelable.Creator<NewsEntry> CREATOR
            = new Parcelable.Creator<NewsEntry>() {
        public NewsEntry createFromParcel(Parcel in) {
            return new NewsEntry(in);
        }

        public NewsEntry[] newArray(int size) {
            return new NewsEntry[size];
        }
    };
}
