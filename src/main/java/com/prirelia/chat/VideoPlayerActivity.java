/*
 * Full-screen playback of one video url from the intent. A relative path ("/…") is resolved
 * against Http.BASE. The VideoView is centred on a black frame with a MediaController attached, a
 * loading spinner over it and a close button at the top end. Playback starts automatically once
 * the player is prepared, and errors become a toast.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

/** 视频播放页：原生 VideoView + MediaController，全屏黑底。参数：url。 */
public class VideoPlayerActivity extends Activity {
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url0 = getIntent().getStringExtra(EXTRA_URL);
        // A missing extra becomes an empty string, so the startsWith check never gets null.
        String url = url0 == null ? "" : url0;
        final String full = url.startsWith("/") ? Http.BASE + url : url;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        final VideoView video = new VideoView(this);
        // Full width and wrap-content height, centred, so the video is letterboxed on the black
        // background.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = Gravity.CENTER;
        root.addView(video, lp);

        MediaController mc = new MediaController(this);
        mc.setAnchorView(video);
        video.setMediaController(mc);

        video.setVideoURI(Uri.parse(full));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                mp.setLooping(false);
                video.start();
            }
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; only the toast appears.
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                Ui.toast(VideoPlayerActivity.this, "视频播放失败");
                return true;
            }
        });

        final ProgressBar loading = new ProgressBar(this);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(Ui.dp(this,40), Ui.dp(this,40));
        plp.gravity = Gravity.CENTER;
        root.addView(loading, plp);
        // 替换前面的监听：准备完成后隐藏加载圈
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
                mp.setLooping(false);
                video.start();
            }
        });

        TextView close = Ui.text(this, "✕", 22, Color.WHITE);
        close.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Ui.dp(this,44), Ui.dp(this,44));
        clp.gravity = Gravity.END | Gravity.TOP;
        // The 28 dp top margin keeps the close button below the status bar area.
        clp.topMargin = Ui.dp(this,28);
        clp.rightMargin = Ui.dp(this,12);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        root.addView(close, clp);

        setContentView(root, new ViewGroup.LayoutParams(-1, -1));
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }
}
