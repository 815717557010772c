/*
 * Hands the application context to TUIKit when the process starts, before UserInfo or ToastUtil
 * read it.
 */
package com.cyravan.qcloud.tim.demo;

import android.app.Application;

import com.cyravan.qcloud.tim.uikit.TUIKit;

public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TUIKit.init(this);
    }
}
