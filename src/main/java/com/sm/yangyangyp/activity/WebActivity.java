/*
 * Fills the screen with a WebView and loads Url.BaseUrl joined with page(), so a subclass picks
 * another backend page just by overriding page().
 */
package com.sm.yangyangyp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.sm.yangyangyp.Url;

/**
 * Shows the user agreement page from the backend.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(Url.BaseUrl + page());
    }

    protected String page() {
        return "agreement.html";
    }
}
