/*
 * Sends ad-view log lines to Android's log under one tag: messages at debug level, and exceptions
 * at error level with their stack trace.
 */
package com.elvovia.ad;

import android.util.Log;

/** 広告ビューのログ出力 */
public class Logger {
    private static final String TAG = "ElvoviaAd";

    public static void logMessage(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Exception exception) {
        Log.e(TAG, exception.getMessage(), exception);
    }
}
