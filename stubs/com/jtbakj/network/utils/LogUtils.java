/*
 * Passes the tag and message to Log.e unchanged.
 */
package com.jtbakj.network.utils;

import android.util.Log;

/** Stand-in for the network library's logger: to android.util.Log. */
public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
