/*
 * Shows a long toast through the context stored by TUIKit.init, so init must have run first.
 */
package com.cyravan.qcloud.tim.uikit.utils;

import android.widget.Toast;

import com.cyravan.qcloud.tim.uikit.TUIKit;

public class ToastUtil {

    public static void toastLongMessage(String message) {
        Toast.makeText(TUIKit.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
}
