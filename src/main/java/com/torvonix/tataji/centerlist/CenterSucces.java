/*
 * Holds one decoded response of a list of Center objects, a response message and an untyped
 * paginator, with Gson filling the fields from the matching JSON keys. It can also be sent between
 * Android components as a Parcelable. The parcel constructor must read the fields in the same
 * order that writeToParcel writes them: the Center list, then the string, then the paginator
 * value.
 */
package com.torvonix.tataji.centerlist;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.torvonix.tataji.common.Center;

import java.io.Serializable;
import java.util.List;

public class CenterSucces implements Serializable, Parcelable {

    @SerializedName("result")
    @Expose
    public List<Center> result = null;
    @SerializedName("responseMessage")
    @Expose
    public String responseMessage;
    @SerializedName("paginator")
    @Expose
    public Object paginator;

    /**
     * Rebuilds the object through CREATOR; the list is rebuilt with Center.CREATOR, so each
     * element must be a Center that wrote itself with the same layout.
     */
    protected CenterSucces(Parcel in) {
        result = in.createTypedArrayList(Center.CREATOR);
        responseMessage = in.readString();
        paginator = in.readValue(CenterSucces.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(result);
        dest.writeString(responseMessage);
        // writeValue can only store the paginator if its runtime type is one that Parcel knows how
        // to write, and the constructor reads it back with this class's loader.
        dest.writeValue(paginator);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CenterSucces> CREATOR = new Creator<CenterSucces>() {
        @Override
        public CenterSucces createFromParcel(Parcel in) {
            return new CenterSucces(in);
        }

        @Override
        public CenterSucces[] newArray(int size) {
            return new CenterSucces[size];
        }
    };

    public List<Center> getResult() {
        return result;
    }

    public void setResult(List<Center> result) {
        this.result = result;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public Object getPaginator() {
        return paginator;
    }

    public void setPaginator(Object paginator) {
        this.paginator = paginator;
    }

}
