package com.tapsdk.tapad;

/**
 * The caller's configuration of the ad module.
 */
public class TapAdConfig {

    public final long mMediaId;

    public TapAdConfig(long mediaId) {
        this.mMediaId = mediaId;
    }
}
