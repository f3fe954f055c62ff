/*
 * Every method here is one forwarding call with no filtering or formatting, so i and ii log alike,
 * as do e and ee with a tag.
 */
package alrotro.com;

import android.util.Log;

/**
 * Static log calls through android.util.Log; the one-argument forms log under a fixed tag.
 */
public class debug {
    static final String TAG = "alrotro";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void ii(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void ee(String tag, String msg) {
        Log.e(tag, msg);
    }
}
