/*
 * Builds a scrolling detail screen for one ad from four string extras: title, image, content and
 * url. Each section is added only when its value is non-empty, in the order image, title, content
 * and button. Tapping the image opens ImageViewerActivity with the image url. The button opens
 * WebViewActivity with the ad url. A grey placeholder appears only when all four values are empty.
 */
package com.prirelia.chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Plain read view of an ad: title, image and content, with an "open link"
 * button when the ad carries a url.
 */
public class AdDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        String title = getIntent().getStringExtra("title");
        String image = getIntent().getStringExtra("image");
        String content = getIntent().getStringExtra("content");
        String url = getIntent().getStringExtra("url");
        // Missing extras become "" so every later branch needs only isEmpty(); an absent extra and
        // an empty one look the same.
        if (title == null) title = "";
        if (image == null) image = "";
        if (content == null) content = "";
        if (url == null) url = "";

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFFF7F7F7);
        root.addView(Ui.toolbar(this, "详情", true, new Runnable() {
            @Override public void run() { finish(); }
        }, null));

        ScrollView scroll = new ScrollView(this);
        LinearLayout body = Ui.column(this);
        body.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 24));
        body.setBackgroundColor(Ui.CARD);

        if (!image.isEmpty()) {
            ImageView img = new ImageView(this);
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setBackgroundColor(0xFFF2F2F2);
            // The box is a fixed 260dp tall; with adjustViewBounds and FIT_CENTER the picture is
            // scaled to fit inside it without cropping.
            body.addView(img, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 260)));
            ImageLoader.load(img, image, getResources().getDisplayMetrics().widthPixels);
            // image was reassigned above, so it is not effectively final; the anonymous listener
            // needs this final copy to capture it.
            final String capturedImage = image;
            img.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(AdDetailActivity.this, ImageViewerActivity.class);
                    i.putExtra("url", capturedImage);
                    startActivity(i);
                }
            });
        }

        if (!title.isEmpty()) {
            TextView t = Ui.text(this, title, 20, Ui.TEXT);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(0, Ui.dp(this, 16), 0, 0);
            body.addView(t);
        }
        if (!content.isEmpty()) {
            TextView c = Ui.text(this, content, 16, 0xFF333333);
            c.setLineSpacing(Ui.dp(this, 4), 1.35f);
            c.setTextIsSelectable(true);
            c.setPadding(0, Ui.dp(this, 10), 0, 0);
            body.addView(c);
        } else if (title.isEmpty() && image.isEmpty() && url.isEmpty()) {
            body.addView(Ui.text(this, "暂无内容", 15, 0xFFB2B2B2));
        }

        if (!url.isEmpty()) {
            TextView open = Ui.text(this, "打开链接", 16, Color.WHITE);
            open.setGravity(Gravity.CENTER);
            open.setBackground(Ui.round(Ui.GREEN, 8, this));
            open.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(this, 20);
            // Final copy for the listener, for the same reason as capturedImage: url was
            // reassigned by the null check.
            final String capturedUrl = url;
            open.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent i = new Intent(AdDetailActivity.this, WebViewActivity.class);
                    i.putExtra("url", capturedUrl);
                    i.putExtra("title", "详情");
                    startActivity(i);
                }
            });
            body.addView(open, lp);
        }

        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll view take all the height left under the toolbar.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
