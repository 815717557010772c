/*
 * The screen that the login test expects to be started after a login.
 */
package com.cyravan.qcloud.tim.demo.main;

import android.app.Activity;

public class MainActivity extends Activity {
}
