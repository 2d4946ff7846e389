/*
 * Both methods open the default shared preferences for context, so a value written by saveToPrefs
 * is read back by getFromPrefs under the same key.
 */
package net.selrafen.mplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes string settings in the app's default shared preferences.
 */
public class PrefUtils {

    public static void saveToPrefs(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        // commit writes to storage before returning, so a following read or a process exit sees
        // the value.
        editor.commit();
    }

    /**
     * The stored value, or defaultValue itself when nothing is stored under key.
     */
    public static String getFromPrefs(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
