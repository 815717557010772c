/*
 * Holds mutable static values: brand and model come from android.os.Build when the class first
 * loads, and the others are literal strings that any caller may reassign.
 */
package com.cyravan.qcloud.tim.demo.global;

import android.os.Build;

/**
 * Values sent with the login requests. "deviceId" and "phoneUuid" are filled on the first login.
 */
public class GlobalVal {
    public static String sdkAppId = "1400000001";
    public static String packageName = "com.cyravan.qcloud.tim.demo";
    public static String appVersion = "1.0";
    public static String phoneBrand = Build.BRAND;
    public static String phoneModel = Build.MODEL;
    public static String channel = "official";
    public static String deviceId = "";
    public static String phoneUuid = "";
}
