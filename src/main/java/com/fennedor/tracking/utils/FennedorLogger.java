/*
 * Sends the SDK's messages to Android's Log under the one tag FennedorTracker, at debug, info or
 * error level.
 */
package com.fennedor.tracking.utils;

import android.util.Log;

public class FennedorLogger {

    private static final String TAG = "FennedorTracker";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
