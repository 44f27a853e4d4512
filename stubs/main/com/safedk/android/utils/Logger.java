package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the outside SafeDK logger that the library calls before it starts an activity:
 * the one method its callers use, writing the message to the Android log.
 */
public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
