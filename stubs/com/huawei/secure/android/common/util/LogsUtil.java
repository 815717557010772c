/*
 * Passes the tag and message to Log.e unchanged.
 */
package com.huawei.secure.android.common.util;

import android.util.Log;

/** Stand-in for the secure logging library: to android.util.Log. */
public class LogsUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
