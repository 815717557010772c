/*
 * Saves the signed-in user's token, phone, user id, userSig and auto-login flag under fixed keys
 * in the private "UserInfo" preferences file. Each setter writes one key with apply(), so readers
 * see it at once and it reaches disk later; only the token has a reader.
 */
package com.cyravan.qcloud.tim.demo.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyravan.qcloud.tim.uikit.TUIKit;

/**
 * The signed-in user, kept in SharedPreferences so that a later launch reads it back.
 */
public class UserInfo {

    private static final UserInfo INSTANCE = new UserInfo();

    public static UserInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Needs TUIKit.init to have run first; before that the stored context is null and this call
     * throws.
     */
    private SharedPreferences prefs() {
        return TUIKit.getAppContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String getToken() {
        return prefs().getString("token", null);
    }

    public void setToken(String token) {
        put("token", token);
    }

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public void setUserSig(String userSig) {
        put("userSig", userSig);
    }

    public void setAutoLogin(boolean autoLogin) {
        prefs().edit().putBoolean("autoLogin", autoLogin).apply();
    }
}
