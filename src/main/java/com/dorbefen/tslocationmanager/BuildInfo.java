/*
 * Holds compile-time constants naming the package, the build type and the version, which other
 * code reads through static fields.
 */
package com.dorbefen.tslocationmanager;

public final class BuildInfo {
    public static final String PACKAGE_NAME = "com.dorbefen.tslocationmanager";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.8.0";
    /**
     * Fixed at false, so any code that checks this flag takes its non-debug path.
     */
    public static final boolean DEBUG = false;
}
