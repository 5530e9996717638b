package com.lormebex.sdk;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;

    public final static String PACKAGE_NAME = "com.lormebex.sdk";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 41;
    public final static String VERSION_NAME = "4.2.1";
}
