/*
 * A center record that can travel as an Intent extra, as CenterDetailsActivity reads it. The
 * Parcel constructor and writeToParcel handle the four fields in the same order: id, name,
 * address, phone.
 */
package com.torvonix.tataji.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A center from the backend's center list.
 */
public class Center implements Parcelable {
    public int id;
    public String name;
    public String address;
    public String phone;

    public Center() {
    }

    protected Center(Parcel in) {
        // The parcel has no field tags, so these reads must follow writeToParcel's order exactly.
        // Swapping two readString calls would, for example, put the address into name.
        id = in.readInt();
        name = in.readString();
        address = in.readString();
        phone = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(phone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this CREATOR field by name to rebuild Centers from a parcel, so it must stay
     * public, static and final.
     */
    public static final Creator<Center> CREATOR = new Creator<Center>() {
        @Override
        public Center createFromParcel(Parcel in) {
            return new Center(in);
        }

        @Override
        public Center[] newArray(int size) {
            return new Center[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
