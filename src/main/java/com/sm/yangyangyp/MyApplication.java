package com.sm.yangyangyp;

import android.app.Application;

/**
 * The app's Application: holds the logged-in session in memory. channelsCode2 is the fallback that
 * login sends when channelsCode is empty, so it is never null.
 */
public class MyApplication extends Application {

    public static String token;
    public static String phone;
    public static String tokenType;
    public static String expiresTime;
    public static String channelsCode;
    public static String channelsCode2 = "";
}
