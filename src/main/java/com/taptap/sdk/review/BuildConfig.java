package com.taptap.sdk.review;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.taptap.sdk.review";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.5.3";
    public static final int VERSION_CODE = 405030000;
    public static final boolean DEBUG_MODE = false;
}
