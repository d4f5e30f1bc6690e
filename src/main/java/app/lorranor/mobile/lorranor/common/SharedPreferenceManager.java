/*
 * Stores and reads single values in one private SharedPreferences file, named by Constants.NAME,
 * through static helpers keyed by string. Each put opens an editor, writes one value and calls
 * apply. Each getter reads the same file and falls back to 0, 0, false or null when the key is
 * absent. SharedPreferences throws ClassCastException when a key is read with a getter of a type
 * other than the one it was written with.
 */
package app.lorranor.mobile.lorranor.common;

import android.content.Context;
import android.content.SharedPreferences;

import static app.lorranor.mobile.lorranor.common.Constants.NAME;

/**
 * Static access to the app's own SharedPreferences file (Constants.NAME). Absent values read as 0,
 * 0, false and null.
 */
public class SharedPreferenceManager {

    /**
     * Looked up on every call instead of being cached, so any Context can be passed in. Android
     * hands back the same SharedPreferences instance for the same name within a process.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putSharedPreference(Context context, String key, int value) {
        // apply returns before the disk write finishes, but a getter called right after already
        // sees the new value in memory.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putSharedPreference(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }

    public static void putSharedPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putSharedPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntSharedPreference(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static float getFloatSharedPreference(Context context, String key) {
        return getPreferences(context).getFloat(key, 0);
    }

    public static boolean getBooleanSharedPreference(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static String getSharedPreference(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }
}
