/*
 * Gives two device identifiers: ANDROID_ID read through the content resolver, and a hex hash of
 * six build fields.
 */
package com.cyravan.qcloud.tim.demo.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PhoneUtil {

    /** The device's ANDROID_ID. */
    public static String getDeviceUNIid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A short id made from the build's fields, the same on every run of one device model. */
    public static String getDevIDShort(Context context) {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // The 32-bit hash is printed as unsigned hex, so the result has one to eight digits; for
        // example, a hash of -1 gives "ffffffff".
        return Integer.toHexString(fields.hashCode());
    }
}
