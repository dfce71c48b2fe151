package com.priralin.sdk.base;

/**
 * SDK logging through android.util.Log. IS_SDK is set by MirageActivity.initMirage: true when the
 * SDK runs inside a host app. Debug messages are only logged outside SDK mode; SDK messages, meant
 * for the host app's developers, only in SDK mode.
 */
public class Log {

    private static final String TAG = "PriraLin";

    /**
     * Public and mutable: changing it at runtime switches whether debug or sdk messages are the
     * ones logged.
     */
    public static boolean IS_SDK = false;

    public static void info(String message) {
        // String.valueOf turns a null message into the text "null", so android.util.Log never
        // receives null.
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        if (!IS_SDK) {
            android.util.Log.d(TAG, String.valueOf(message));
        }
    }

    public static void sdk(String message) {
        if (IS_SDK) {
            android.util.Log.i(TAG, String.valueOf(message));
        }
    }
}
