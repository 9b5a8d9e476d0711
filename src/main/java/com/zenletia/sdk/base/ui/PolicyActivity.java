/*
 * Shows a web page whose url, title and orientation come from the launching intent. It sets up a
 * zoomable WebView with a font size chosen by screen density. It closes when the back view is
 * tapped or no url is given, and destroys the WebView with the activity.
 */
package com.zenletia.sdk.base.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenletia.sdk.base.R;

/**
 * Web page interface
 */
public class PolicyActivity extends Activity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is requested only on a fresh start, not on recreation with saved state;
        // without an orientation extra it defaults to portrait.
        if (savedInstanceState == null) {
            setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        }
        setContentView(R.layout.zenletia_activity_policy);
        ((TextView) findViewById(R.id.zenletia_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.zenletia_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.zenletia_web);
        webView.getSettings().setUseWideViewPort(true); // Adjust according to screen width
        webView.getSettings().setDisplayZoomControls(false); // Do not display zoom controls
        webView.getSettings().setSupportZoom(true); // Support zoom
        webView.getSettings().setAppCacheEnabled(true); // Enable cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLoadWithOverviewMode(true);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Larger font on high-density screens
        int fontSize = 16;
        // Densities above DENSITY_HIGH (240 dpi), such as 320 dpi, get 40; 240 dpi and below keep
        // 16. Setting both the default and the minimum size keeps page styles from shrinking text
        // below that value.
        if (displayMetrics.densityDpi > DisplayMetrics.DENSITY_HIGH) {
            fontSize = 40;
        }
        webView.getSettings().setDefaultFontSize(fontSize);
        webView.getSettings().setMinimumFontSize(fontSize);
        String url = getIntent().getStringExtra("url");
        // A null or empty url finishes at once; webView is already assigned here, so onDestroy can
        // still destroy it.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
}
