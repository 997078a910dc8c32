/*
 * Writes one string under key into the private preferences file FILE_NAME; apply saves it in the
 * background.
 */
package com.sm.yangyangyp.utils;

import android.content.Context;

public class SPUtils {

    public static final String FILE_NAME = "yangyangyp";

    public static void putValue(Context context, String key, String value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
