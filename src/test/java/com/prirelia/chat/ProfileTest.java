/*
 * Runs ProfileActivity and PasswordActivity under Robolectric and checks the outcome on the server
 * through Api. The profile test edits the name and bio fields, answers the avatar pick with a
 * 64×64 PNG, waits for the toast that follows the pick, then saves and compares Api.me with
 * Session. The password tests go through password(), which fills the three fields by their hints
 * and presses save. They check the toast, whether the activity finished, and which password the
 * server then accepts.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: ProfileActivity (nickname, bio, avatar) and PasswordActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    @Test public void editsNicknameBioAndAvatar() throws Exception {
        loginAs(newUser("旧昵称"));
        Activity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        ((EditText) find(root, "旧昵称")).setText("新昵称");
        ((EditText) find(root, "介绍一下自己（最多 80 字）")).setText("爱好摄影");

        // The nickname field is found above by its current text, which is the name the user was
        // created with; the avatar pick is answered with a real PNG file.
        click(find(root, "点击更换头像"));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File f = File.createTempFile("avatar", ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitFor("avatar uploaded", () -> "头像已选好，记得点保存".equals(lastToast()));

        click(find(root, "保存"));
        // The activity finishing is what marks a successful save; the assertions then expect a
        // non-empty server avatar that Session.avatar matches.
        waitFor("saved", a::isFinishing);
        Map<String, Object> me = Api.me(Session.token);
        assertEquals("新昵称", Json.str(me.get("nickname")));
        assertEquals("爱好摄影", Json.str(me.get("bio")));
        assertTrue(Json.str(me.get("avatar")), !Json.str(me.get("avatar")).isEmpty());
        assertEquals(Json.str(me.get("avatar")), Session.avatar);
        assertEquals("新昵称", Session.nickname);
    }

    /**
     * Returns the activity so callers can check isFinishing; a finished activity means the change
     * was accepted.
     */
    private Activity password(String old, String pw, String again) {
        Activity a = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        ((EditText) find(root, "请输入当前密码")).setText(old);
        ((EditText) find(root, "至少 6 位")).setText(pw);
        ((EditText) find(root, "再输入一次新密码")).setText(again);
        click(find(root, "保存"));
        return a;
    }

    @Test public void changesPasswordOnlyWithRightOldOne() throws Exception {
        Map<String, Object> u = newUser("改密");
        String account = Json.str(Json.obj(u.get("user")).get("username"));
        loginAs(u);
        // The account's current password is "pw" + username, as the right case below uses, so the
        // "nope" prefix makes it wrong.
        Activity wrong = password("nope" + account, "newpass1", "newpass1");
        waitFor("refusal", () -> "原密码错误".equals(lastToast()));
        assertTrue(!wrong.isFinishing());

        Activity right = password("pw" + account, "newpass1", "newpass1");
        waitFor("changed", right::isFinishing);
        assertEquals("密码已修改", lastToast());
        // After the change the new password logs in, the old one is refused with Http.ApiError,
        // and Session.token still works for Api.me.
        assertTrue(Api.login(account, "newpass1").containsKey("token"));
        try {
            Api.login(account, "pw" + account);
            throw new AssertionError("old password still logs in");
        } catch (Http.ApiError expected) { }
        assertEquals(id(u), Json.num(Api.me(Session.token).get("id")));
    }

    @Test public void passwordFormChecksBeforeAsking() throws Exception {
        Map<String, Object> u = newUser("表单");
        String account = Json.str(Json.obj(u.get("user")).get("username")), old = "pw" + account;
        loginAs(u);
        // Each row holds old, new, repeat and the expected toast: empty old, a five-character new
        // one, a mismatch, and new equal to old. Every case must be refused without finishing the
        // activity, and the old password must still log in afterwards.
        String[][] cases = {
                {"", "abcdef", "abcdef", "请输入原密码"},
                {old, "abcde", "abcde", "新密码至少 6 位"},
                {old, "abcdef", "abcdeg", "两次输入的新密码不一致"},
                {old, old, old, "新密码不能和原密码相同"},
        };
        for (String[] c : cases) {
            Activity a = password(c[0], c[1], c[2]);
            assertEquals(c[3], lastToast());
            assertTrue(!a.isFinishing());
        }
        assertTrue(Api.login(account, old).containsKey("token"));
    }
}
