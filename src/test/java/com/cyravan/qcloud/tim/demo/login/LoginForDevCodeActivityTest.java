/*
 * Drives LoginForDevCodeActivity under Robolectric against the server from BackendServer.start,
 * whose port reaches the network client through the "hxnet.baseUrl" property. The main looper's
 * clock moves only when idle() advances it, so countdowns and scrolling are stepped by hand.
 * Server replies come back asynchronously, and await() polls for them. Codes are read from
 * BackendServer.codes rather than from an SMS.
 */
package com.cyravan.qcloud.tim.demo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cyravan.qcloud.tim.demo.R;
import com.cyravan.qcloud.tim.demo.main.MainActivity;
import com.tuo.customview.VerificationCodeView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The screen as the app joins it, against the backend stand-in started in-process. */
@RunWith(RobolectricTestRunner.class)
public class LoginForDevCodeActivityTest {

    private static final String PHONE = "9876543210";

    @BeforeClass
    public static void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address; the property is set before any screen is built.
        System.setProperty("hxnet.baseUrl", "http://localhost:" + BackendServer.start(0).getAddress().getPort());
    }

    /**
     * setup() creates, starts, resumes and shows the screen; the controller is returned so that a
     * test can drive later lifecycle steps.
     */
    private static ActivityController<LoginForDevCodeActivity> open(String phone, boolean isBind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginForDevCodeActivity.class);
        return Robolectric.buildActivity(LoginForDevCodeActivity.class,
                intent.putExtra("phone", phone).putExtra("isBind", isBind)).setup();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
     * that posted replies are delivered; fails if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String timer(Activity activity) {
        return text(activity, R.id.tv_code_timer);
    }

    /** Waits out the countdown, taps "Resend" and returns the code that the backend sent. */
    private static String requestCode(Activity activity, String phone) throws InterruptedException {
        // Taps during the 60-second countdown are ignored, so the clock is run past it first.
        idle(60_000);
        activity.findViewById(R.id.tv_code_timer).performClick();
        assertEquals("Resend...", timer(activity));
        // "Resend(59)" appears only once the reply has arrived, so by then the code is already
        // stored under "91" + phone.
        await(() -> timer(activity).equals("Resend(59)"));
        return BackendServer.codes.get("91" + phone);
    }

    private static void submit(Activity activity, String code) {
        ((TextView) activity.findViewById(R.id.vet_code)).setText(code);
        activity.findViewById(R.id.login_btn_code).performClick();
    }

    /**
     * Throws if the activity started nothing, because getNextStartedActivity then gives null.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensWithButtonLabelAndCountsDownUntilDestroyed() {
        LoginForDevCodeActivity left = open(PHONE, true).pause().stop().destroy().get();
        assertEquals("Binding phone number", text(left, R.id.login_btn_code));
        LoginForDevCodeActivity activity = open(PHONE, false).get();
        assertEquals("Login", text(activity, R.id.login_btn_code));
        assertEquals("Resend(59)", timer(activity));
        idle(1000);
        assertEquals("Resend(58)", timer(activity));
        idle(59_000);
        assertEquals("Resend", timer(activity));
        // Still 59 after the same 60 seconds, which shows that the destroyed screen's countdown no
        // longer ticks.
        assertEquals("Resend(59)", timer(left));
    }

    @Test
    public void resendIsIgnoredDuringCountdownAndRestoredOnFailure() throws InterruptedException {
        LoginForDevCodeActivity activity = open(PHONE, false).get();
        activity.findViewById(R.id.tv_code_timer).performClick();
        assertEquals("Resend(59)", timer(activity));
        // Cleared so that the code read next can only come from the request made inside
        // requestCode.
        BackendServer.codes.clear();
        // sendCode pads with "%06d" (for example, 4521 becomes "004521"), so the code always has
        // six digits.
        assertTrue(requestCode(activity, PHONE).matches("\\d{6}"));

        // Not all digits, so /login/getSmsCode answers 400 "Invalid mobile number"; the label must
        // return to plain "Resend" and the message must be shown.
        LoginForDevCodeActivity refused = open("not-a-number", false).get();
        idle(60_000);
        refused.findViewById(R.id.tv_code_timer).performClick();
        await(() -> timer(refused).equals("Resend"));
        assertEquals("Invalid mobile number", text(refused, R.id.tv_code_error));
    }

    @Test
    public void onlySixCharactersEnableTheButtonAndADeletionClearsTheError() throws InterruptedException {
        LoginForDevCodeActivity activity = open(PHONE, false).get();
        VerificationCodeView code = activity.findViewById(R.id.vet_code);
        View button = activity.findViewById(R.id.login_btn_code);
        View error = activity.findViewById(R.id.tv_code_error);
        code.setText("12345");
        assertFalse(button.isEnabled());
        code.append("6");
        assertTrue(button.isEnabled());

        // A known code that differs from the typed "123456", so codes.remove fails and
        // /login/login answers 401 "Wrong verification code".
        BackendServer.codes.put("91" + PHONE, "654321");
        button.performClick();
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong verification code", text(activity, R.id.tv_code_error));
        assertEquals("Login", text(activity, R.id.login_btn_code));
        // Removing the sixth character must disable the button and also hide and empty the error
        // text.
        code.getText().delete(5, 6);
        assertFalse(button.isEnabled());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("", text(activity, R.id.tv_code_error));
    }

    @Test
    public void bindIsRefusedUntilLoginSavesTheUser() throws InterruptedException {
        // No user is saved yet, so the bind request carries no issued token, and the server
        // answers "Please log in again" without checking the code.
        LoginForDevCodeActivity refused = open(PHONE, true).get();
        submit(refused, "123456");
        await(() -> text(refused, R.id.tv_code_error).equals("Please log in again"));
        assertEquals("Binding phone number", text(refused, R.id.login_btn_code));

        LoginForDevCodeActivity login = open(PHONE, false).get();
        submit(login, requestCode(login, PHONE));
        await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), startedClass(login));
        SharedPreferences userInfo = RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
        // These values follow BackendServer.login: the id is "u" + mobile, the phone is the
        // mobile, the userSig is a UUID, and the token is stored with its head, for example
        // "Bearer " plus a UUID's 32 hex digits with the dashes removed.
        assertEquals("u91" + PHONE, userInfo.getString("userId", null));
        assertEquals("91" + PHONE, userInfo.getString("phone", null));
        assertFalse(userInfo.getString("userSig", "").isEmpty());
        assertTrue(userInfo.getString("token", "").matches("Bearer [0-9a-f]{32}"));
        assertTrue(userInfo.getBoolean("autoLogin", false));

        // Bound with the token that the login saved; on success the stored phone becomes the bare
        // number without "91", and MainActivity starts again.
        LoginForDevCodeActivity bind = open("9123456789", true).get();
        submit(bind, requestCode(bind, "9123456789"));
        await(() -> "9123456789".equals(userInfo.getString("phone", null)));
        assertEquals(MainActivity.class.getName(), startedClass(bind));
    }

    @Test
    public void backArrowAndBackKeyFinish() {
        LoginForDevCodeActivity arrow = open(PHONE, false).get();
        arrow.findViewById(R.id.iv_back_code).performClick();
        assertTrue(arrow.isFinishing());
        LoginForDevCodeActivity key = open(PHONE, false).get();
        key.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key.isFinishing());
    }

    @Test
    public void openKeyboardSwapsBothBackgrounds() {
        LoginForDevCodeActivity activity = open(PHONE, false).get();
        View decor = activity.getWindow().getDecorView();
        View one = activity.findViewById(R.id.iv_girl_bg_one);
        assertEquals(R.drawable.login_girl_bg, shadowOf(one.getBackground()).getCreatedFromResId());
        // The test treats a display 301 pixels shorter than the decor view, plus a global layout
        // pass, as the keyboard opening; both backgrounds must then switch drawables.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - 301);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(R.drawable.login_girl_bg_mh, shadowOf(one.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.login_girl_bg_mh,
                shadowOf(activity.findViewById(R.id.iv_girl_bg_two).getBackground()).getCreatedFromResId());
    }

    @Test
    public void backgroundScrollsWhileResumedOnlyAndStopsAtTheEnd() {
        ActivityController<LoginForDevCodeActivity> controller = open(PHONE, false);
        View background = controller.get().findViewById(R.id.sv_login_bg);
        idle(500);
        int scrolled = background.getScrollY();
        assertTrue(scrolled > 0);
        controller.pause();
        idle(500);
        assertEquals(scrolled, background.getScrollY());
        controller.resume();
        // After a resumed minute no main-looper task remains scheduled, so both the countdown and
        // the scrolling have stopped on their own.
        idle(60_000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertFalse(Thread.interrupted());
    }

    @Test
    public void smsArrivalLogsItsLengthOnly() {
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(List.of("body"));
        inbox.setResults(new Object[][]{{"Your code is 123456"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(inbox);
        open(PHONE, false);
        // Notifying an inbox URI reaches the screen's SMS observer, and idle(0) runs the delivery.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/inbox/1"), null);
        idle(0);
        // The body is 19 characters long, 13 for "Your code is " plus six digits, and the first
        // "smsContent" log line carries that 19 rather than the code.
        assertEquals(":::::::19", ShadowLog.getLogsForTag("smsContent").get(0).msg);
    }
}
