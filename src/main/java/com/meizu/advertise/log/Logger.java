/*
 * Writes every message to android.util.Log under the tag "AdSdk": log and debug at debug level,
 * print and info at info level, warn at warn level and error at error level. The names in each of
 * the first two pairs therefore behave the same, and each method has a form that also logs a
 * Throwable's stack trace.
 */
package com.meizu.advertise.log;

import android.util.Log;

/**
 * The library's log, over android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "AdSdk";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String msg, Throwable tr) {
        Log.d(TAG, msg, tr);
    }

    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    public static void print(String msg, Throwable tr) {
        Log.i(TAG, msg, tr);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg, Throwable tr) {
        Log.d(TAG, msg, tr);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg, Throwable tr) {
        Log.i(TAG, msg, tr);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
