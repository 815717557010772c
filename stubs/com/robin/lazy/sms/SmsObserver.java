/*
 * Notifications arrive through a main-looper Handler, so onChange and the callback run on the main
 * thread, including for changes under descendant URIs.
 */
package com.robin.lazy.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the SMS library's observer: watches the device's SMS store and hands the body of
 * the newest inbox message to the callback. Without the READ_SMS grant nothing is handed on.
 */
public class SmsObserver extends ContentObserver {

    private static final Uri SMS = Uri.parse("content://sms");
    private final Context context;
    private final SmsResponseCallback callback;

    public SmsObserver(Context context, SmsResponseCallback callback) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context;
        this.callback = callback;
    }

    public void registerSMSObserver() {
        context.getContentResolver().registerContentObserver(SMS, true, this);
    }

    public void unregisterSMSObserver() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        try (Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(SMS, "inbox"),
                new String[]{"body"}, null, null, "date DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                callback.onCallbackSmsContent(cursor.getString(0));
            }
        } catch (SecurityException ignored) {
        }
    }
}
