/*
 * Every value is kept in the Preferences store named "login", which is fetched again on each call.
 * Values that were never stored read as 0 for the splash time and the countdown, true for first
 * run, false for registered and null for the number.
 */
package com.syronor.knowction;

/**
 * Login screen state kept without a Context: splash time, first run, registration, and the code
 * countdown that survives leaving the login screen.
 */
public class LoginPreferences {

    public static final int codeIntervalSeconds = 60;

    private static Preferences prefs() {
        return Preferences.get("login");
    }

    public static long getSplashTime() {
        return prefs().getLong("splashTime", 0);
    }

    public static void setSplashTime(long time) {
        prefs().putLong("splashTime", time);
    }

    public static boolean isFirstRun() {
        return prefs().getBoolean("firstRun", true);
    }

    public static void setFirstRun(boolean firstRun) {
        prefs().putBoolean("firstRun", firstRun);
    }

    public static boolean isUserRegistered() {
        return prefs().getBoolean("userRegistered", false);
    }

    public static void setUserRegistered(boolean registered) {
        prefs().putBoolean("userRegistered", registered);
    }

    public static int getTime() {
        return prefs().getInt("codeTime", 0);
    }

    public static String getNumber() {
        return prefs().getString("codeNumber", null);
    }

    public static void saveTime(int seconds) {
        prefs().putInt("codeTime", seconds);
    }

    /**
     * The number and the seconds are stored together, so getNumber and getTime read back a
     * matching pair, while saveTime alone changes only the seconds and keeps the number.
     */
    public static void saveNumberAndTime(String number, int seconds) {
        prefs().putString("codeNumber", number);
        saveTime(seconds);
    }
}
