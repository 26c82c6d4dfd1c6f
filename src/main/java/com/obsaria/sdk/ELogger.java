/*
 * Thin static wrappers that pass the SDK's debug and error messages, with an optional throwable,
 * straight to android.util.Log under the caller's tag.
 */
package com.obsaria.sdk;

import android.util.Log;

/**
 * The SDK's logging, onto android.util.Log.
 */
public class ELogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
