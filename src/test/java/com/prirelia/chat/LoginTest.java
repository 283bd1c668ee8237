/*
 * Exercises LoginActivity's login and register modes, and the logout item on MainActivity's 我 tab,
 * against the live server. Tests type into fields found by hint and click buttons found by text.
 * They then check the started activity, the user as the server sees it, Session's static fields
 * and the token stored in the session preferences. The register form lives on the login screen:
 * 没有账号？去注册 and 已有账号，去登录 switch between the two modes.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 and the start: register, log in and log out on LoginActivity and the Me tab; a saved session skips login. */
public class LoginTest extends AppTestBase {

    private static View form() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView();
    }

    private static void type(View root, String hint, String text) { ((EditText) find(root, hint)).setText(text); }

    @Test public void registerLogOutAndLogInAgain() throws Exception {
        // Gives a 10-digit account between 1000000000 and 9999999999, inside the 5-10 digit rule;
        // for example, a clock reading of 12345 ms gives 1000012345.
        String account = String.valueOf(System.currentTimeMillis() % 9000000000L + 1000000000L);
        View root = form();
        click(find(root, "没有账号？去注册"));
        type(root, "账号", account);
        type(root, "密码", "secret 1");
        type(root, "昵称（朋友看到的）", "小李");
        click(find(root, "注册并进入"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("小李", Json.str(Api.me(Session.token).get("nickname")));
        // Registration must store the token in the session preferences as well as in
        // Session.token.
        assertEquals(Session.token, app.getSharedPreferences("session", 0).getString("token", ""));
        long uid = Session.uid;

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View m = main.getWindow().getDecorView();
        click(find(m, "我"));
        assertTrue(screen(main).contains("ID " + account));
        click(find(m, "个性设置"));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The logout item is found by its label in the 个性设置 menu. Afterwards Session, the stored
        // token and the main screen are all cleared, and LoginActivity is started.
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf("退出登录"));
        idle();
        assertFalse(Session.loggedIn());
        assertEquals("", app.getSharedPreferences("session", 0).getString("token", ""));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Drops the queued start intents, so the next nextStarted returns the start made by the
        // login below.
        shadowOf(app).clearNextStartedActivities();

        root = form();
        type(root, "账号", account);
        type(root, "密码", "secret 1");
        click(find(root, "登录"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(uid, Session.uid);
        assertEquals("小李", Session.nickname);
    }

    /**
     * With a session loaded from storage, LoginActivity finishes at once and starts MainActivity.
     */
    @Test public void savedSessionSkipsLogin() throws Exception {
        loginAs(newUser("老王"));
        Session.token = "";
        Session.load(app); // a new process: the session comes back from storage
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void emptyFieldsBadAccountAndWrongPasswordAreRefused() throws Exception {
        Map<String, Object> u = newUser("老张");
        View root = form();
        click(find(root, "登录"));
        assertEquals("账号和密码都要填", lastToast());
        // An account with no password gets the same refusal as two empty fields.
        type(root, "账号", "12345");
        click(find(root, "登录"));
        assertEquals("账号和密码都要填", lastToast());

        click(find(root, "没有账号？去注册"));
        type(root, "密码", "pw");
        type(root, "昵称（朋友看到的）", "老张");
        // 1234 is too short and 12a45 contains a letter. Each is refused on the device with the
        // same toast and starts nothing.
        for (String bad : new String[]{"1234", "12a45"}) {
            type(root, "账号", bad);
            click(find(root, "注册并进入"));
            assertEquals("账号必须是 5-10 位纯数字", lastToast());
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        click(find(root, "已有账号，去登录"));
        String account = Json.str(Json.obj(u.get("user")).get("username"));
        type(root, "账号", account);
        // Accounts from newUser log in with pw followed by the account, so adding an x makes the
        // password wrong.
        type(root, "密码", "pw" + account + "x");
        // The refusal arrives from the server after the click, so the test waits for the toast
        // count to pass the count taken before it. The button must then be enabled again.
        int toasts = ShadowToast.shownToastCount();
        click(find(root, "登录"));
        waitFor("the refusal", () -> ShadowToast.shownToastCount() > toasts);
        assertFalse(lastToast().isEmpty());
        assertTrue(find(root, "登录").isEnabled());
        assertFalse(Session.loggedIn());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
