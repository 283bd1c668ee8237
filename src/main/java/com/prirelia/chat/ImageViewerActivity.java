/*
 * Full-screen view of one image url from the intent, fitted to the screen on a black frame. The
 * image loads through ImageLoader at the screen's shorter side, with a spinner until it shows. A
 * tap anywhere, or the close button at the top end, closes the page.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 看大图：全屏黑底，点一下关闭。参数：url（ChatActivity 另带 conv_id，这里不用）。 */
public class ImageViewerActivity extends Activity {
    public static final String EXTRA_URL = "url";

    private ImageView image;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url0 = getIntent().getStringExtra(EXTRA_URL);
        // A missing extra becomes an empty string, which ImageLoader leaves blank.
        String url = url0 == null ? "" : url0;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        View.OnClickListener closer = new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        };
        root.setOnClickListener(closer);

        // ImageView.setImageBitmap ends in setImageDrawable, so this hides the spinner once the
        // picture arrives.
        image = new ImageView(this) {
            @Override public void setImageDrawable(Drawable d) {
                super.setImageDrawable(d);
                if (d != null && loading != null) loading.setVisibility(View.GONE);
            }
        };
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(closer);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));

        loading = new ProgressBar(this);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(Ui.dp(this,40), Ui.dp(this,40));
        plp.gravity = Gravity.CENTER;
        root.addView(loading, plp);

        TextView close = Ui.text(this, "✕", 22, Color.WHITE);
        close.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Ui.dp(this,44), Ui.dp(this,44));
        clp.gravity = Gravity.END | Gravity.TOP;
        // The 28 dp top margin keeps the close button below the status bar area.
        clp.topMargin = Ui.dp(this,28);
        clp.rightMargin = Ui.dp(this,12);
        close.setOnClickListener(closer);
        root.addView(close, clp);

        setContentView(root, new ViewGroup.LayoutParams(-1, -1));

        // Fitted on screen, the image's shorter side rarely needs more than the screen's shorter
        // side; in portrait this is the width ChatActivity saves at, so the two share a cache entry.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ImageLoader.load(image, url, Math.min(dm.widthPixels, dm.heightPixels));
    }
}
