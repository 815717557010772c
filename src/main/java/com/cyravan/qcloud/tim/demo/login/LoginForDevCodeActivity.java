/*
 * Runs the second step of a phone login or phone binding: the user types a six-digit SMS code, and
 * the button either binds the number to the signed-in account or logs in through the server and
 * then the IM kit. The phone number and the bind flag arrive as intent extras, and the flag
 * decides which request the button sends. The code view stores a complete code in a field, and the
 * button's click handler reads that field later. A main-thread countdown gates the resend link,
 * and a global layout listener swaps the background images when the keyboard opens. A second
 * handler slowly scrolls the background while the activity is resumed.
 */
package com.cyravan.qcloud.tim.demo.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.huawei.secure.android.common.util.LogsUtil;
import com.jtbakj.network.HxnetManager;
import com.jtbakj.network.utils.LogUtils;
import com.cyravan.qcloud.tim.demo.R;
import com.cyravan.qcloud.tim.demo.cache.UserInfo;
import com.cyravan.qcloud.tim.demo.global.GlobalVal;
import com.cyravan.qcloud.tim.demo.main.MainActivity;
import com.cyravan.qcloud.tim.demo.utils.DemoLog;
import com.cyravan.qcloud.tim.demo.utils.PhoneUtil;
import com.cyravan.qcloud.tim.uikit.TUIKit;
import com.cyravan.qcloud.tim.uikit.base.IUIKitCallBack;
import com.cyravan.qcloud.tim.uikit.utils.ToastUtil;
import com.robin.lazy.sms.SmsObserver;
import com.robin.lazy.sms.SmsResponseCallback;
import com.tuo.customview.VerificationCodeView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class LoginForDevCodeActivity extends Activity implements SmsResponseCallback {

    static final String TAG = LoginForDevCodeActivity.class.getSimpleName();
    private ScrollView sv_login_bg;
    private LinearLayout ll_login_bg;

    private ImageView iv_girl_bg_one;
    private ImageView iv_girl_bg_two;

    private VerificationCodeView vet_code;
    private Button login_btn_code;
    /**
     * Set only when the input holds exactly six characters; both the bind and the login requests
     * send this value.
     */
    private String code;
    /**
     * Filled from the login response before the IM login, so autoLogin can read it once that login
     * succeeds.
     */
    private LoginInfo loginInfo;
    private String phone;
    private ImageView iv_back_code;
    TextView tv_code_timer;
    TextView tv_code_error;
    Handler mCountdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before a resend is allowed; the countdown runnable decrements it once per tick,
     * and a successful resend resets it to 60.
     */
    int times = 60;
    /**
     * Read from the "isBind" extra, false when absent; it picks the button label and whether a
     * click binds or logs in.
     */
    private boolean isBind;
    private SmsObserver smsObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_for_dev_code_activity);
        ImmersionBar.with(this).init();
        login_btn_code = findViewById(R.id.login_btn_code);
        vet_code = findViewById(R.id.vet_code);
        tv_code_error = findViewById(R.id.tv_code_error);
        tv_code_timer = findViewById(R.id.tv_code_timer);
        iv_back_code = findViewById(R.id.iv_back_code);

        // Sent with "91" prefixed in the resend, bind and login requests.
        phone = getIntent().getStringExtra("phone");
        isBind = getIntent().getBooleanExtra("isBind", false);
        if(isBind) {
            login_btn_code.setText("Binding phone number");
        } else {
            login_btn_code.setText("Login");
        }

        sv_login_bg = findViewById(R.id.sv_login_bg);
        ll_login_bg = findViewById(R.id.ll_login_bg);

        iv_girl_bg_one = findViewById(R.id.iv_girl_bg_one);
        iv_girl_bg_two = findViewById(R.id.iv_girl_bg_two);

        // Each run decrements times and reposts itself after 1000 ms while times stays positive.
        // Starting from 60, the label goes from "Resend(59)" down to "Resend(1)", and the 60th run
        // leaves the plain "Resend" text that the click handler checks for.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                times--;
                if(times > 0) {
                    mCountdownHandler.postDelayed(this, 1000);
                    tv_code_timer.setText("Resend(" + times + ")");
                } else {
                    tv_code_timer.setText("Resend");
                }
            }
        };

        iv_back_code.setOnClickListener(v -> {
            finish();
        });
        // The first post runs at once, so the label shows "Resend(59)" right after the screen
        // opens.
        mCountdownHandler.post(runnable);
        tv_code_timer.setOnClickListener(v -> {
            // The tap acts only when the label is exactly "Resend"; during the countdown or while
            // "Resend..." is shown it does nothing, so one request is in flight at a time.
            if(tv_code_timer.getText().equals("Resend")) {
                tv_code_timer.setText("Resend...");
                Map<String, String> params = new HashMap<>();
                params.put("mobileNumber", "91" + phone);
                params.put("sdkAppId", GlobalVal.sdkAppId);
                HxnetManager.getInstance().post(params, "/login/getSmsCode", new HxnetManager.NetCallback<Boolean>() {
                    @Override
                    public void onSucessed(Boolean aBoolean) {
                        LogUtils.e(TAG, "::::" + aBoolean);
                        // Resetting times before reposting lets the same runnable count down
                        // another full 60 seconds.
                        times = 60;
                        mCountdownHandler.post(runnable);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtils.e(TAG, "::::" + code + ":::::" + msg);
                        // Putting "Resend" back lets the user tap again after a failed request.
                        tv_code_timer.setText("Resend");
                        tv_code_error.setVisibility(View.VISIBLE);
                        tv_code_error.setText(msg);
                    }

                    @Override
                    public Type getType() {
                        // The TypeToken keeps the full generic response type, which erasure would
                        // otherwise drop, so the network layer can parse the Boolean payload.
                        return new TypeToken<HxnetManager.BaseResponse<Boolean>>(){}.getType();
                    }
                });
            }
        });


        vet_code.setInputCompleteListener(new VerificationCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                LogUtils.e("getInputContent", ":::::::::" + vet_code.getInputContent().length());

                // Exactly six characters enable the button; any other length disables it and hides
                // and clears the error text.
                if (vet_code.getInputContent().length() == 6){
                    code = vet_code.getInputContent();
                    login_btn_code.setEnabled(true);
                    login_btn_code.setClickable(true);
                } else {
                    login_btn_code.setEnabled(false);
                    login_btn_code.setClickable(false);
                    tv_code_error.setVisibility(View.GONE);
                    tv_code_error.setText("");
                }

            }

            @Override
            public void deleteContent() {
                // Deleting a digit disables the button, so a partial code cannot be submitted.
                login_btn_code.setEnabled(false);
                login_btn_code.setClickable(false);
                tv_code_error.setVisibility(View.GONE);
                tv_code_error.setText("");
            }
        });

        login_btn_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isBind) {
                    login_btn_code.setText("Binding ...");
                    Map<String, String> params = new HashMap<>();
                    params.put("mobileNumber", "91" + phone);
                    params.put("smsCode", code);
                    // The bind request carries the token saved in UserInfo. On success the number
                    // is stored in UserInfo and MainActivity opens, with no finish() on this
                    // screen.
                    HxnetManager.getInstance().setTokne(UserInfo.getInstance().getToken()).post(params, "/member/bind_phone", new HxnetManager.NetCallback<Integer>() {
                        @Override
                        public void onSucessed(Integer integer) {
                            UserInfo.getInstance().setPhone(phone);
                            Intent intent = new Intent(LoginForDevCodeActivity.this, MainActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            login_btn_code.setText("Binding phone number");
                            tv_code_error.setVisibility(View.VISIBLE);
                            tv_code_error.setText(msg);
                        }

                        @Override
                        public Type getType() {
                            return new TypeToken<HxnetManager.BaseResponse<Integer>>(){}.getType();
                        }
                    });
                } else {
                    login_btn_code.setText("Login ...");
                    // Device identifiers are computed only while deviceId is empty, then kept in
                    // GlobalVal for later requests.
                    if(TextUtils.isEmpty(GlobalVal.deviceId)) {
                        GlobalVal.deviceId = PhoneUtil.getDeviceUNIid(LoginForDevCodeActivity.this);
                        GlobalVal.phoneUuid = PhoneUtil.getDevIDShort(LoginForDevCodeActivity.this);
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("sdkAppId", GlobalVal.sdkAppId);
                    params.put("mobileNumber", "91" + phone);
                    params.put("smsCode", code);
                    params.put("packageName", GlobalVal.packageName);
                    params.put("appVersion", GlobalVal.appVersion);
                    params.put("deviceId", GlobalVal.deviceId);
                    params.put("phoneUuid", GlobalVal.phoneUuid);
                    params.put("phoneBrand", GlobalVal.phoneBrand);
                    params.put("phoneModel", GlobalVal.phoneModel);
                    params.put("channel", GlobalVal.channel);
                    // Login happens in two stages: this server call returns LoginInfo, and its id
                    // and userSig are then used to log in to TUIKit.
                    HxnetManager.getInstance().post(params, "/login/login", new HxnetManager.NetCallback<LoginInfo>() {
                        @Override
                        public void onSucessed(LoginInfo info) {
                            loginInfo = info;
                            TUIKit.login(loginInfo.id, loginInfo.userSig, new IUIKitCallBack() {
                                @Override
                                public void onError(String module, int errCode, final String errMsg) {
                                    // The UI changes are posted with runOnUiThread so they run on
                                    // the main thread, whatever thread delivers the error.
                                    LoginForDevCodeActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            login_btn_code.setText("Login");
                                            ToastUtil.toastLongMessage("Login failed, errCode = " + errCode + ", errInfo = " + errMsg);
                                            LogUtils.e(TAG, "Login failed, errCode = " + errCode + ", errInfo = " + errMsg);
                                        }
                                    });
                                    DemoLog.i(TAG, "imLogin errorCode = " + errCode + ", errorInfo = " + errMsg);
                                }

                                @Override
                                public void onSuccess(Object data) {
                                    // Credentials are saved before MainActivity starts, and
                                    // finish() removes this screen so Back does not return to it.
                                    autoLogin();

                                    Intent intent = new Intent(LoginForDevCodeActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    login_btn_code.setText("Login");
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            login_btn_code.setText("Login");
                            tv_code_error.setVisibility(View.VISIBLE);
                            tv_code_error.setText(msg);
                        }

                        @Override
                        public Type getType() {
                            return new TypeToken<HxnetManager.BaseResponse<LoginInfo>>(){}.getType();
                        }
                    });
                }

            }
        });
        listenKeyboard();
        // Registered after all views are set up; onDestroy unregisters it.
        smsObserver = new SmsObserver(this, this);
        smsObserver.registerSMSObserver();
    }

    /**
     * Last height difference seen by the keyboard listener; it is used only to log once each time
     * the difference changes.
     */
    private int oldDiff = 0;
    // 做个监听键盘的方法
    private void listenKeyboard() {
        final View activityRoot = getWindow().getDecorView();
        if (activityRoot == null) {
            return;
        }
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private final Rect r = new Rect();
                    @Override
                    public void onGlobalLayout() {
                        activityRoot.getWindowVisibleDisplayFrame(r);
                        // The difference is the root view height minus the visible frame height.
                        // For example, a 2200 px root with a 1400 px visible frame gives 800, and
                        // since 800 > 300 the keyboard counts as open.
                        int diff = activityRoot.getRootView().getHeight() - r.height();
                        Log.d("keyboard", "keyboard diff: " + diff);
                        boolean open = diff > 300;
                        Log.d("keyboard", "keyboard open000: " + open);
                        // Both backgrounds are set again on every layout pass, even when the
                        // keyboard state has not changed.
                        if (open) {
                            iv_girl_bg_one.setBackground(getResources().getDrawable(R.drawable.login_girl_bg_mh));
                            iv_girl_bg_two.setBackground(getResources().getDrawable(R.drawable.login_girl_bg_mh));
                        } else {
                            iv_girl_bg_one.setBackground(getResources().getDrawable(R.drawable.login_girl_bg));
                            iv_girl_bg_two.setBackground(getResources().getDrawable(R.drawable.login_girl_bg));
                        }
                        if (diff != oldDiff) {
                            Log.d("keyboard", "keyboard open: " + open);
                            oldDiff = diff;
                        }
                    }
                });
    }

    /**
     * Copies the login response into UserInfo and turns on auto-login. The stored token joins
     * tokenHead and token, so a head of "H" and a token of "T" give "HT".
     */
    private void autoLogin() {
        UserInfo.getInstance().setUserId(loginInfo.id);
        UserInfo.getInstance().setPhone(loginInfo.telephone);
        UserInfo.getInstance().setUserSig(loginInfo.userSig);
        UserInfo.getInstance().setToken(loginInfo.tokenHead + loginInfo.token);
        UserInfo.getInstance().setAutoLogin(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the event still passes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCallbackSmsContent(String smsContent) {
        LogsUtil.e("smsContent", ":::::::" + (smsContent == null ? "null" : smsContent.length()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the observer and clearing every pending countdown post stops callbacks
        // from reaching this activity's views after it is destroyed.
        smsObserver.unregisterSMSObserver();
        mCountdownHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Separate from "mCountdownHandler". It is created with the activity on the main thread, so it
     * uses that looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Auto-scrolls 2 px every 50 ms while the content is taller than the ScrollView. For example,
     * 2400 px of content in a 2000 px view gives a heightDiff of 400. Nothing is scrolled when
     * heightDiff is 0 or less.
     */
    private Runnable scrollRunnable = new Runnable(){

        @Override
        public void run(){
            // Both heights are read on every tick, so a change in content size shows up on the
            // next step.
            int heightDiff = ll_login_bg.getMeasuredHeight() - sv_login_bg.getHeight();
            if(heightDiff > 0){
                sv_login_bg.scrollBy(0, 2);//每次滚动的距离
                // At the end it is not posted again, so the scrolling stops there.
                if(sv_login_bg.getScrollY() != heightDiff){
                    mHandler.postDelayed(this, 50);//每次延时0.05秒
                }
            }
        }
    };

    @Override
    protected void onResume(){
        super.onResume();
        // Scrolling restarts 50 ms after each resume and goes on from the current scroll position.
        mHandler.postDelayed(scrollRunnable, 50);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Removing the pending post ends the scroll loop while the activity is paused.
        mHandler.removeCallbacks(scrollRunnable);
    }
}
