/*
 * Keeps the application context in a static field for the rest of the app and wraps IM sign-in.
 * init must run before getAppContext, which returns null until then. login maps ImSignIn's two
 * outcomes onto IUIKitCallBack.
 */
package com.cyravan.qcloud.tim.uikit;

import android.content.Context;

import com.cyravan.qcloud.tim.uikit.base.IUIKitCallBack;

import imservice.ImSignIn;

public class TUIKit {

    private static Context sAppContext;

    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /** Signs into the IM service; the callback gets onSuccess(null) or the service's error. */
    public static void login(String userId, String userSig, IUIKitCallBack callBack) {
        ImSignIn.signIn(userId, userSig, new ImSignIn.Result() {
            @Override
            public void onSignedIn() {
                callBack.onSuccess(null);
            }

            @Override
            public void onRefused(int code, String reason) {
                // Failures name "TUIKit" as the module and pass the code and reason through
                // unchanged.
                callBack.onError("TUIKit", code, reason);
            }
        });
    }
}
