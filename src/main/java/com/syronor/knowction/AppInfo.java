package com.syronor.knowction;

/**
 * Build flags and version of this build.
 */
public class AppInfo {

    private static final boolean DEBUG = false;

    /** HTTP body logging: only when debugging, since bodies carry secrets and passwords. */
    public static boolean isHttpBodyLogEnabled() {
        return DEBUG;
    }

    /** Stetho: only when debugging. */
    public static boolean isStethoEnabled() {
        return DEBUG;
    }

    /** Crash reports are written to a file. */
    public static boolean isCrashLogFileEnabled() {
        return true;
    }

    /** Crash reports are not uploaded while CrashHandler's report secret is the placeholder. */
    public static boolean isCrashUploadEnabled() {
        return false;
    }

    public static String getVersionName() {
        return "1.1.6";
    }

    public static int getVersionCode() {
        return 116;
    }
}
