package com.valnolio.inthegametv;

public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "com.valnolio.inthegametv";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "1.2.0";
}
