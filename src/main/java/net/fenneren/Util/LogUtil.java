/*
 * Forwards each call to android.util.Log with the same tag and message, guarded by one static
 * flag.
 */
package net.fenneren.Util;

import android.util.Log;

import net.fenneren.Config.BuildConfig;

/**
 * android.util.Log that writes only while DEBUG is on.
 */
public class LogUtil {

    /**
     * Copied from the library's BuildConfig, which sets it to true, so as it stands every method
     * logs.
     */
    public static final boolean DEBUG = BuildConfig.DEBUG;

    public static void v(String tag, String msg) {
        if (DEBUG) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (DEBUG) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG) Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (DEBUG) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG) Log.e(tag, msg, tr);
    }
}
