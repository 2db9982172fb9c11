/*
 * Holds the app's settings as static fields with built-in defaults. load copies each stored value
 * over its field, passing the current value as the fallback, so a missing key keeps its default.
 * SaveCrcPreference writes the CRC flag back under the same key.
 */
package obdabex.com;

import android.content.SharedPreferences;

/**
 * The app's settings, with their defaults until load() reads the activity's preferences.
 */
public class Options {

    public static float _DIALOG_SIZE = 28;
    public static float _BASE_SIZE = 28;
    public static boolean _FIX_WRITING = true;
    public static boolean _CRC_CHECK = true;
    public static int _DB_SHOW_LIMIT = 100;

    public static void load(SharedPreferences preferences) {
        _DIALOG_SIZE = preferences.getFloat("_DIALOG_SIZE", _DIALOG_SIZE);
        _BASE_SIZE = preferences.getFloat("_BASE_SIZE", _BASE_SIZE);
        _FIX_WRITING = preferences.getBoolean("_FIX_WRITING", _FIX_WRITING);
        _CRC_CHECK = preferences.getBoolean("_CRC_CHECK", _CRC_CHECK);
        _DB_SHOW_LIMIT = preferences.getInt("_DB_SHOW_LIMIT", _DB_SHOW_LIMIT);
    }
}
