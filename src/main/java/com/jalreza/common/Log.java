/*
 * Sends the SDK's messages to android.util.Log under the tag "jalreza" through static methods for
 * each level; the Throwable overloads use the exception's toString as the message and pass the
 * exception along for its stack trace.
 */
package com.jalreza.common;

/**
 * Writes the SDK's messages and exceptions to Android's log under one tag.
 */
public class Log {
    private static final String TAG = "jalreza";

    /**
     * No instances; every method is static.
     */
    private Log() {
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void d(Throwable t) {
        android.util.Log.d(TAG, t.toString(), t);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void i(Throwable t) {
        android.util.Log.i(TAG, t.toString(), t);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(Throwable t) {
        android.util.Log.e(TAG, t.toString(), t);
    }
}
