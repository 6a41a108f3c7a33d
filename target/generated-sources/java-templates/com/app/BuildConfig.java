package com.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bralato.virtuapos";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "base";
    public static final int VERSION_CODE = 297;
    public static final String VERSION_NAME = "17.222";
    public static final String DEVICE_ID_PREFIX = "";
    public static final String CLOUD_API_BASE_URL = "https://api.cloud-service.example";
    public static final boolean POSPRINTERDRIVER_ENABLED = true;
}
