/*
 * Drives MainActivity's 发现 tab under Robolectric, checking which posts the feed lists, posting
 * text with an image and a video through the compose dialog, toggling a like, and deleting only
 * one's own post. Each test reaches the tab through discover(), then waits on row() before reading
 * the screen, because feed rows appear some time after the activity is set up. Server state is
 * read back through Api.moments to confirm what the UI did. The composer and empty-post tests also
 * assert the exact toast texts the dialog shows.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the 发现 tab — feed, post through MomentComposer, like, delete own. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsTest extends AppTestBase {

    private Activity discover() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is chosen by clicking the view whose text is its label, so the returned activity
        // is already on the feed.
        click(find(a.getWindow().getDecorView(), "发现"));
        return a;
    }

    /** The feed row (ListView child) that shows the text. */
    private static View row(Activity a, String text) {
        // Waits until the text is on screen before searching, since rows arrive after setup. It
        // then climbs parents to the ListView's direct child, so later lookups and long clicks act
        // on the whole row rather than on the label view.
        waitFor(text, () -> screen(a).contains(text));
        View v = find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    private static Uri file(String name, byte[] data) throws Exception {
        File f = File.createTempFile("moment", name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
        return Uri.fromFile(f);
    }

    @Test public void feedShowsOwnAndFriendsMomentsOnly() throws Exception {
        List<Map<String, Object>> ab = friends("圈主", "好友");
        Api.postMoment(token(ab.get(0)), "我的动态", null);
        Api.postMoment(token(ab.get(1)), "好友的动态", null);
        Api.postMoment(token(newUser("路人")), "路人的动态", null);
        Activity a = discover();
        row(a, "好友的动态");
        String shown = screen(a);
        // The friend's post is already shown by row(); the name checks cover both posters'
        // nicknames, and the third user's post must be absent.
        assertTrue(shown, shown.contains("我的动态") && shown.contains("好友") && shown.contains("圈主"));
        assertFalse(shown, shown.contains("路人的动态"));
    }

    @Test public void postsTextImageAndVideoFromComposer() throws Exception {
        loginAs(newUser("发表者"));
        Activity a = discover();
        click(find(a.getWindow().getDecorView(), "发表"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View body = d.getWindow().getDecorView();
        ((EditText) find(body, "这一刻的想法…")).setText("  今天天气好  ");

        // ＋ starts an image pick for result; the test answers it with a 40×30 PNG written to a
        // temp file and set as the result Intent's data.
        click(find(body, "＋"));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file(".png", png.toByteArray())));
        // The image counts as done once the ＋ button's parent holds two children, one more beside
        // the button itself.
        waitFor("image uploaded", () -> findOrNull(body, "＋") != null
                && ((android.view.ViewGroup) find(body, "＋").getParent()).getChildCount() == 2);

        click(find(body, "＋ 视频"));
        // The video button opens a choice list; clicking its second item leads to a pick for
        // result, answered with a 2048-byte zero-filled .mp4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent vpick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(vpick, Activity.RESULT_OK, new Intent().setData(file(".mp4", new byte[2048])));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // while the video still uploads
        idle();
        // Posting while the upload runs must give this toast, and once the video is marked added
        // the server must still hold no moment.
        assertEquals("视频还在上传，稍等一下", lastToast());
        waitFor("video added", () -> findOrNull(body, "✓ 已添加视频（点一下移除）") != null);
        assertEquals(Collections.emptyList(), Api.moments(Session.token));

        // The second press goes through: the stored moment must carry the trimmed text, one image
        // and a non-empty video url, and ▶ in its row must start VideoPlayerActivity with that
        // same url as the "url" extra.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View posted = row(a, "今天天气好");
        Map<String, Object> m = Json.obj(Api.moments(Session.token).get(0));
        assertEquals("今天天气好", Json.str(m.get("text")));
        assertEquals(1, Json.arr(m.get("images")).size());
        assertNotEquals("", Json.str(m.get("video")));
        click(find(posted, "▶"));
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Json.str(m.get("video")), play.getStringExtra("url"));
    }

    @Test public void likeTogglesOnFriendsMoment() throws Exception {
        List<Map<String, Object>> ab = friends("点赞者", "被赞者");
        Api.postMoment(token(ab.get(1)), "求赞", null);
        Activity a = discover();
        // The counter starts at 🤍 0. After the click the row is found by the liker's nickname line
        // and must show ❤️ 1, matching one entry in the server's likes; a second click must bring
        // 🤍 0 back and empty the list.
        click(find(row(a, "求赞"), "🤍 0"));
        View liked = row(a, "❤️ 点赞者");
        assertTrue(texts(liked), texts(liked).contains("❤️ 1"));
        assertEquals(1, Json.arr(Json.obj(Api.moments(token(ab.get(1))).get(0)).get("likes")).size());
        click(find(liked, "❤️ 1"));
        waitFor("unliked", () -> findOrNull(a.getWindow().getDecorView(), "🤍 0") != null);
        assertTrue(Json.arr(Json.obj(Api.moments(token(ab.get(1))).get(0)).get("likes")).isEmpty());
    }

    @Test public void deletesOwnMomentButNotOthers() throws Exception {
        List<Map<String, Object>> ab = friends("删除者", "旁人");
        Api.postMoment(token(ab.get(0)), "要删的", null);
        Api.postMoment(token(ab.get(1)), "别人的", null);
        Activity a = discover();
        // performLongClick returns whether a listener handled it, so false on the friend's row
        // means no delete action there, while the own row's long click opens the confirm dialog.
        assertFalse(row(a, "别人的").performLongClick());
        assertTrue(row(a, "要删的").performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An Api call that throws while polling counts as not yet deleted, so polling continues.
        waitFor("deleted on server", () -> {
            try { return Api.moments(Session.token).size() == 1; } catch (Exception e) { return false; }
        });
        assertEquals("别人的", Json.str(Json.obj(Api.moments(Session.token).get(0)).get("text")));
    }

    @Test public void composerRefusesEmptyPost() throws Exception {
        loginAs(newUser("空白"));
        Activity a = discover();
        click(find(a.getWindow().getDecorView(), "发表"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(d.getWindow().getDecorView(), "这一刻的想法…")).setText("   ");
        // Whitespace-only text with no media counts as empty; the 300 ms sleep gives any stray
        // post time to reach the server before checking that none arrived.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("写点什么、选张图或加段视频", lastToast());
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), Api.moments(Session.token));
    }
}
