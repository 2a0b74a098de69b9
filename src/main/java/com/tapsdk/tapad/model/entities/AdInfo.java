/*
 * AdInfo is a Parcelable. writeToParcel writes the material, then cachedVideoUri, then
 * appDownloadUrl, and the Parcel constructor reads them back in that same order. A new field must
 * be added at the same position in both methods, or every later value is read wrongly. The public
 * constructor leaves cachedVideoUri null.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ad: its material, the video cached for it ("" when none) and the URL its app is
 * downloaded from.
 */
public class AdInfo implements Parcelable {

    public MaterialInfo materialInfo;

    public String cachedVideoUri;

    public String appDownloadUrl;

    public AdInfo(MaterialInfo materialInfo, String appDownloadUrl) {
        this.materialInfo = materialInfo;
        this.appDownloadUrl = appDownloadUrl;
    }

    protected AdInfo(Parcel in) {
        // Reading the nested MaterialInfo needs a class loader that can find its class, so
        // MaterialInfo's own loader is passed.
        materialInfo = in.readParcelable(MaterialInfo.class.getClassLoader());
        cachedVideoUri = in.readString();
        appDownloadUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(materialInfo, flags);
        dest.writeString(cachedVideoUri);
        dest.writeString(appDownloadUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
