package com.sm.yangyangyp.activity;

import android.app.Activity;

/**
 * Opened by "forgot password"; a plain screen with its title.
 */
public class FindPwdActivity extends Activity {
}
