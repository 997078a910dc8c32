package com.sm.yangyangyp.activity;

import android.app.Activity;

/**
 * Opened after login; a plain screen with its title.
 */
public class HomeActivity extends Activity {
}
