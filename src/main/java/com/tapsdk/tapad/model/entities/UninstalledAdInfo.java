/*
 * UninstalledAdInfo wraps one AdInfo so it can be parceled. The AdInfo is written with
 * writeParcelable and read back with AdInfo's class loader, so CREATOR rebuilds it with its
 * material and videos. ParcelUtils can turn an UninstalledAdInfo into bytes and back.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad whose app was downloaded but not yet installed.
 */
public class UninstalledAdInfo implements Parcelable {

    public AdInfo adInfo;

    public UninstalledAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    protected UninstalledAdInfo(Parcel in) {
        adInfo = in.readParcelable(AdInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(adInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UninstalledAdInfo> CREATOR = new Creator<UninstalledAdInfo>() {
        @Override
        public UninstalledAdInfo createFromParcel(Parcel in) {
            return new UninstalledAdInfo(in);
        }

        @Override
        public UninstalledAdInfo[] newArray(int size) {
            return new UninstalledAdInfo[size];
        }
    };
}
