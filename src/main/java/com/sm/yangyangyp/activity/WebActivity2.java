package com.sm.yangyangyp.activity;

/**
 * Shows the privacy policy page from the backend.
 */
public class WebActivity2 extends WebActivity {

    @Override
    protected String page() {
        return "privacy.html";
    }
}
