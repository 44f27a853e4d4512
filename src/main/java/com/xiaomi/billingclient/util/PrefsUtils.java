/*
 * Wraps one private SharedPreferences file, always opened through the application context, for
 * storing strings and booleans under the key constants below. Writes go through apply, so they are
 * queued in the background instead of blocking. A null context turns every call into a no-op or a
 * fixed fallback.
 */
package com.xiaomi.billingclient.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    private static final String PREF_NAME = "sdk_shareP_Name";
    public static final String KEY_UUID= "uuid";
    public static final String KEY_UNKNOWN_ORDERS = "unknown_orders";
    public static final String KEY_FLOAT_BALL_STATUS = "float_ball_status";
    public static final String KEY_ONCE_ONLY = "once_only";
    public static final String KEY_ONCE_PER_DAY = "once_per_day";
    public static final String KEY_ONCE_PER_GAME = "once_per_game";


    //putString
    public static void putString(Context context, String key, String value){
        if (null == context) return;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    //getString
    public static String getString(Context context, String key){
        // With a null context, or when the key is missing, this returns "" rather than null.
        if (null == context) return "";
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(key,"");
    }

    //putBoolean
    public static void putBoolean(Context context, String key, boolean value){
        if (null == context) return;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    //getBoolean
    public static boolean getBoolean(Context context, String key, boolean defValue){
        // A null context returns false even when defValue is true; only a missing key falls back
        // to defValue.
        if (null == context) return false;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }

    //remove
    public static void remove(Context context, String key){
        if (null == context) return;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }
}
