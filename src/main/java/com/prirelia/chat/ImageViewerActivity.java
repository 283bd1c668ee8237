/*
 * Full-screen view of one image url from the intent, fitted to the screen on a black frame. The
 * image loads through ImageLoader at the screen's shorter side. A tap anywhere closes the page.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** 看大图：全屏黑底，点一下关闭。参数：url（ChatActivity 另带 conv_id，这里不用）。 */
public class ImageViewerActivity extends Activity {
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        setContentView(image, new ViewGroup.LayoutParams(-1, -1));

        // Fitted on screen, the image's shorter side rarely needs more than the screen's shorter
        // side; in portrait this is the width ChatActivity saves at, so the two share a cache entry.
        // A missing extra leaves the view blank.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageLoader.load(image, getIntent().getStringExtra(EXTRA_URL), Math.min(dm.widthPixels, dm.heightPixels));
    }
}
