/*
 * Wraps the fennedor_tracking SharedPreferences file in one shared instance, with typed reads that
 * take a default and writes that each apply one key. The tracker, the referrer receiver and the
 * record builders all go through it, so what one writes the others read.
 */
package com.fennedor.tracking.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept across starts, in one SharedPreferences file.
 */
public class FennedorPreference {

    private static FennedorPreference fennedorPreference;
    private final SharedPreferences preferences;

    private FennedorPreference(Context context) {
        // Opening through the application context means the instance does not keep the caller's
        // own context.
        preferences = context.getApplicationContext().getSharedPreferences("fennedor_tracking", Context.MODE_PRIVATE);
    }

    public static synchronized FennedorPreference getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (fennedorPreference == null) {
            fennedorPreference = new FennedorPreference(context);
        }
        return fennedorPreference;
    }

    public void writeString(String key, String value) {
        // apply changes the in-memory value at once and saves to disk in the background, so a read
        // right after sees it.
        preferences.edit().putString(key, value).apply();
    }

    public void writeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void writeLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
}
