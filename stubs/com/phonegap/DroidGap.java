/*
 * Stand-in for PhoneGap's DroidGap, which no registry serves: an Activity whose content is a
 * vertical root layout holding one WebView, with only the members this project calls.
 */
package com.phonegap;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class DroidGap extends Activity {
    protected LinearLayout root;
    public WebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        root.addView(appView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
        setContentView(root);
    }

    /** Keeps a setting as an extra of the activity's intent. */
    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    /** Loads the url on the UI thread, so that pages' JavaScript calls may load too. */
    public void loadUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appView.loadUrl(url);
            }
        });
    }
}
