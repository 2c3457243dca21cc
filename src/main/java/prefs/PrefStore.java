/*
 * Reads and writes single boolean, int and string values in the app's private preferences, looking
 * the preferences up again from the given context on every call, so any context of the app reaches
 * the same values. Writes use apply, which updates the in-memory values at once and saves to disk
 * in the background.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over the app's SharedPreferences file (named after the package, as
 * app.ble.BleSettings reads it).
 */
public final class PrefStore {

    private PrefStore() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the preferences readable only by this app.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply returns without waiting for the disk write, yet a get right after already sees the
        // new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
