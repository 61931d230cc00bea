package com.briterex.myet8;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's private shared preferences, such as the pre-amplifier factor that
 * carries over from one recording session to the next.
 */
public class MyETSharedPreferences {

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    // Returns null when nothing is stored under the key.
    public static String GetPreference(String key, Context context) {
        return getSharedPreferences(context).getString(key, null);
    }

    public static void SetPreference(String key, String value, Context context) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }
}
