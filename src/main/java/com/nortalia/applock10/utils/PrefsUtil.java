/*
 * Static wrappers over one SharedPreferences instance. init must set that instance before any
 * other call, or each call fails on a null field. Writes use apply, so a value is readable in
 * memory at once and reaches disk later. readBoolean is getBoolean with a false default.
 */
package com.nortalia.applock10.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortalia.applock10.service.LockService;

/**
 * The app's preferences, kept in the file that LockService.PREFS_NAME names.
 */
public class PrefsUtil {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences(LockService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean readBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
