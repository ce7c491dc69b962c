package com.galvilor.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.galvilor.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.3.5";
    public static final int VERSION_CODE = 17;
    public static final String LICENSE_API_BASE = "https://license-server.example";
    public static final String LOCAL_PRODUCT_ID = "wa-local-translator-android-lifetime";
    public static final String CLOUD_PRODUCT_ID = "wa-cloud-translator-business";
    public static final int OFFLINE_GRACE_DAYS = 7;
}
