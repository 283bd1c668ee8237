/*
 * Shows a url in a WebView under the shared toolbar. The toolbar's back arrow finishes the
 * activity, while the system back key first steps back through the page history.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/** WebView 全屏页面。参数：url + title。 */
public class WebViewActivity extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(Ui.toolbar(this, title == null ? "" : title, true,
                new Runnable() { @Override public void run() { finish(); } }, null));

        web = new WebView(this);
        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are on, so pages that rely on scripts and localStorage work.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        web.setWebViewClient(new WebViewClient());
        // Zero height with weight 1 makes the WebView fill everything below the toolbar.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // With no url extra, the page stays blank under the toolbar.
        if (url != null) web.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // History is walked back first. The activity closes only when there is no page left to go
        // back to.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
