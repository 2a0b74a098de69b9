/*
 * VideoInfo is a Parcelable that holds one video URL, written and read back as a single string. A
 * null URL comes back as null. MaterialInfo uses this CREATOR to read its typed list of videos
 * from a parcel.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable {

    public String videoUrl;

    public VideoInfo(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    protected VideoInfo(Parcel in) {
        videoUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
