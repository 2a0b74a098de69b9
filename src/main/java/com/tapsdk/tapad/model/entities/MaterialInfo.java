/*
 * MaterialInfo is a Parcelable that holds a material type and its list of VideoInfo. writeToParcel
 * writes the int first and then the typed list, and the Parcel constructor reads them in that same
 * order. The constructor has no list of its own to create, so it relies on the field's
 * initializer.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MaterialInfo implements Parcelable {

    public int materialType;

    /**
     * readTypedList fills an existing list rather than creating one, so the Parcel constructor
     * needs this empty ArrayList. The public constructor replaces it with the caller's list.
     */
    public List<VideoInfo> videoInfoList = new ArrayList<>();

    public MaterialInfo(int materialType, List<VideoInfo> videoInfoList) {
        this.materialType = materialType;
        this.videoInfoList = videoInfoList;
    }

    protected MaterialInfo(Parcel in) {
        materialType = in.readInt();
        // VideoInfo.CREATOR builds each entry from the parcel.
        in.readTypedList(videoInfoList, VideoInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(materialType);
        dest.writeTypedList(videoInfoList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MaterialInfo> CREATOR = new Creator<MaterialInfo>() {
        @Override
        public MaterialInfo createFromParcel(Parcel in) {
            return new MaterialInfo(in);
        }

        @Override
        public MaterialInfo[] newArray(int size) {
            return new MaterialInfo[size];
        }
    };
}
