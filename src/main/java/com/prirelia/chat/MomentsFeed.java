/*
 * Builds a scrolling feed of posts from entries the caller has already loaded, each entry a JSON
 * object with a nested "user" object. The adapter reads the passed list on every call and inflates
 * nothing: each row is built in code from avatar, nickname, optional official tag, text, a video
 * tile, up to three image thumbnails, a footer with time and like count, and a likes/comments
 * block. Rows for the signed-in user's own posts also get a long-press delete, which calls the
 * server on a background thread and then recreates the activity.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Renders the moments feed (avatar / nickname / text / media / time /
 * like button / likes + comments block) as a plain ListView. Already-loaded
 * items are passed in directly.
 */
public final class MomentsFeed {
    /**
     * Static-only holder; the feed is obtained through create.
     */
    private MomentsFeed() {}

    /**
     * Receives the moment id when a like button is tapped; create accepts null, in which case taps
     * do nothing.
     */
    public interface LikeHandler {
        void onLike(long id);
    }

    /**
     * Builds the moments ListView. The caller fetches the list separately and
     * passes it in, so this never triggers a network call of its own except
     * for deleting one of the user's own moments. Likes are forwarded to
     * {@code onLike}.
     */
    public static ListView create(final Activity act, final List<Object> feed, final LikeHandler onLike) {
        // Dividers are removed and spacing comes from each row's 14dp padding instead.
        ListView lv = new ListView(act);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setBackgroundColor(Color.WHITE);
        lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return feed.size(); }
            @Override public Object getItem(int p) { return feed.get(p); }
            // The item id is the list position, not the moment's server id.
            @Override public long getItemId(int p) { return p; }
            // The recycled view cv is never reused, so every bind builds a whole new row tree and
            // starts fresh image loads.
            @Override public View getView(int p, View cv, ViewGroup pr) {
                Map<String, Object> m = Json.obj(feed.get(p));
                Map<String, Object> u = Json.obj(m.get("user"));
                LinearLayout row = Ui.row(act);
                row.setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14));
                row.setBackgroundColor(Color.WHITE);
                row.setGravity(Gravity.TOP);

                // The avatar gets the nickname, the user id and the avatar URL, at size 42.
                row.addView(Ui.avatarFor(act, Json.str(u.get("nickname")), Json.num(u.get("id")), Json.str(u.get("avatar")), 42));
                LinearLayout main = Ui.column(act);
                // Zero width with weight 1 lets the text column take all the width the avatar
                // leaves.
                LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                mlp.leftMargin = Ui.dp(act, 10);
                row.addView(main, mlp);

                main.addView(Ui.text(act, Json.str(u.get("nickname")), 15, Ui.BLUE));
                // Official accounts get an extra gold line reading "ID " followed by their
                // username.
                if (Json.bool(u.get("official"))) {
                    String userName = Json.str(u.get("username"));
                    TextView tag = Ui.text(act, Ui.officialText(act, "ID " + userName, true, true), 10, Ui.GOLD);
                    tag.setPadding(0, Ui.dp(act, 2), 0, 0);
                    main.addView(tag);
                }

                // Only posts whose author id equals the session user id get the delete long-press.
                if (Json.num(u.get("id")) == Session.uid) {
                    final long mid = Json.num(m.get("id"));
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View w) {
                            new AlertDialog.Builder(act).setTitle("删除动态").setMessage("确定删除这条动态？")
                                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface d, int i) {
                                            // Run the delete off the UI thread; the result is marshalled
                                            // back onto the UI thread to toast and recreate the page.
                                            new Thread(new Runnable() { @Override public void run() {
                                                // Failures of any kind are caught and only shown as
                                                // a toast; on success the activity is recreated,
                                                // which discards this list.
                                                try {
                                                    Api.deleteMoment(Session.token, mid);
                                                    act.runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(act, "已删除"); act.recreate(); } });
                                                } catch (Exception ex) {
                                                    act.runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(act, "删除失败"); } });
                                                }
                                            } }).start();
                                        }
                                    }).setNegativeButton("取消", null).show();
                            // Returning true consumes the long-press so it is not also treated as
                            // a plain click.
                            return true;
                        }
                    });
                }

                String text = Json.str(m.get("text"));
                if (!text.isEmpty()) { // 只有图片没有文字时隐藏空文本
                    TextView t = Ui.text(act, text, 15, Ui.TEXT);
                    t.setPadding(0, Ui.dp(act, 4), 0, 0);
                    main.addView(t);
                }
                // 视频动态：缩略图 + 播放按钮，点击全屏播放
                final String videoUrl = Json.str(m.get("video"));
                if (!videoUrl.isEmpty()) {
                    String thumbUrl = Json.str(m.get("video_thumb"));
                    FrameLayout vbox = new FrameLayout(act);
                    // The video tile is a fixed 150 by 96 dp box whatever the clip's aspect.
                    int vw = Ui.dp(act, 150), vh = Ui.dp(act, 96);
                    if (!thumbUrl.isEmpty()) {
                        ImageView thumb = new ImageView(act);
                        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        vbox.addView(thumb, new FrameLayout.LayoutParams(vw, vh));
                        ImageLoader.load(thumb, thumbUrl, vw);
                    } else vbox.setBackground(Ui.round(0xFF2B2B2B, 6, act));
                    TextView play = Ui.text(act, "▶", 22, Color.WHITE);
                    play.setGravity(Gravity.CENTER);
                    play.setBackground(Ui.round(0x88000000, 30, act));
                    // The 38dp play badge is centred over the thumbnail, and tapping anywhere on
                    // the tile opens the player with the video URL.
                    vbox.addView(play, new FrameLayout.LayoutParams(Ui.dp(act, 38), Ui.dp(act, 38), Gravity.CENTER));
                    LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(vw, vh);
                    vlp.topMargin = Ui.dp(act, 6);
                    vbox.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View w) {
                        Intent it = new Intent(act, VideoPlayerActivity.class);
                        it.putExtra("url", videoUrl);
                        act.startActivity(it);
                    } });
                    main.addView(vbox, vlp);
                }

                // 图片：缩略图（点击看大图），最多显示3张
                List<Object> imgs = Json.arr(m.get("images"));
                if (!imgs.isEmpty()) {
                    LinearLayout grid = Ui.row(act);
                    grid.setPadding(0, Ui.dp(act, 6), 0, 0);
                    // One image is drawn at 200dp, several at 92dp each; with five images the loop
                    // runs min(5, 3) = 3 times and the last two are not shown.
                    boolean single = imgs.size() == 1;
                    for (int j = 0; j < Math.min(imgs.size(), 3); j++) {
                        ImageView iv = new ImageView(act);
                        int sz = Ui.dp(act, single ? 200 : 92);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setBackgroundColor(0xFFEEEEEE);
                        final String imgUrl = Json.str(imgs.get(j));
                        // The target size is passed to the loader along with the URL.
                        ImageLoader.load(iv, imgUrl, sz);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View w) {
                                Intent it = new Intent(act, ImageViewerActivity.class);
                                // Each viewer launch carries only the tapped image's URL, not the
                                // rest of the set.
                                it.putExtra("url", imgUrl);
                                act.startActivity(it);
                            }
                        });
                        // Every thumbnail, the last included, keeps a 4dp right margin.
                        LinearLayout.LayoutParams ilp = Ui.lp(sz, sz);
                        ilp.rightMargin = Ui.dp(act, 4);
                        grid.addView(iv, ilp);
                    }
                    main.addView(grid);
                }

                // 底栏：时间 + 点赞按钮（右侧，显示赞数）
                LinearLayout foot = Ui.row(act);
                foot.setPadding(0, Ui.dp(act, 8), 0, 0);
                // The weighted time label fills the footer and pushes the like button to the right
                // edge.
                foot.addView(Ui.text(act, MainActivity.fmtListTime(Json.num(m.get("created_at"))), 12, 0xFFB2B2B2),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                final List<Object> likes = Json.arr(m.get("likes"));
                final long mid = Json.num(m.get("id"));
                // The heart reflects the server's "liked" flag and the number is the size of the
                // likes array, so three likes read "❤️ 3"; tapping does not change this label,
                // which only changes when the row is rebuilt from new data.
                TextView likeBtn = Ui.text(act, (Json.bool(m.get("liked")) ? "❤️ " : "🤍 ") + likes.size(), 13, Ui.BLUE);
                likeBtn.setPadding(Ui.dp(act, 8), 0, 0, 0);
                likeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View w) {
                    // The moment id is forwarded and the handler decides what to do with it.
                    if (onLike != null) onLike.onLike(mid);
                } });
                foot.addView(likeBtn);
                main.addView(foot);

                // 点赞/评论块（浅灰底色块，仅有互动时展示）
                List<Object> comments = Json.arr(m.get("comments"));
                // The grey block is added only when there is at least one like or one comment.
                if (!likes.isEmpty() || !comments.isEmpty()) {
                    LinearLayout block = Ui.column(act);
                    block.setBackground(Ui.round(0xFFF7F7F7, 4, act));
                    block.setPadding(Ui.dp(act, 8), Ui.dp(act, 6), Ui.dp(act, 8), Ui.dp(act, 6));
                    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    blp.topMargin = Ui.dp(act, 8);
                    if (!likes.isEmpty()) {
                        // Nicknames are joined with a full-width comma, so likers A and B give "❤️
                        // A，B".
                        StringBuilder ln = new StringBuilder("❤️ ");
                        for (int k = 0; k < likes.size(); k++) {
                            if (k > 0) ln.append("，");
                            Map<String, Object> l = Json.obj(likes.get(k));
                            ln.append(Json.str(l.get("nickname")));
                        }
                        block.addView(Ui.text(act, ln.toString(), 13, Ui.BLUE));
                    }
                    for (Object ob : comments) {
                        Map<String, Object> c = Json.obj(ob);
                        // Each comment becomes its own line in the form nickname：text, in array
                        // order.
                        block.addView(Ui.text(act, Json.str(c.get("nickname")) + "：" + Json.str(c.get("text")), 13, Ui.TEXT));
                    }
                    main.addView(block, blp);
                }
                return row;
            }
        });
        // The caller receives the list unattached and must place it in its own layout.
        return lv;
    }
}
