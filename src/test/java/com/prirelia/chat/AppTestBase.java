package com.prirelia.chat;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric against stubs/server (started by the build at prirelia.base).
 * Each test starts with a fresh session; helpers log accounts in the way LoginActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    private static final Random RND = new Random();

    /**
     * Android's HttpURLConnection sends PATCH (Api.patchMe); the JDK's refuses it ("Invalid HTTP
     * method"). The host's list of allowed methods takes PATCH in the place of TRACE, which the
     * app never sends (the list is swapped in place: the JIT may hold the array itself).
     */
    @BeforeClass public static void hostAllowsPatch() throws Exception {
        java.net.HttpURLConnection.getFollowRedirects(); // initialises the class
        Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
        String[] list = (String[]) u.getObject(u.staticFieldBase(methods), u.staticFieldOffset(methods));
        int trace = java.util.Arrays.asList(list).indexOf("TRACE");
        if (trace >= 0) list[trace] = "PATCH";
    }

    /** The build starts stubs/server alongside the tests: wait until it answers. */
    @BeforeClass public static void serverUp() throws Exception {
        for (int i = 0; i < 120 && !Http.probe(Http.BASE, 1000); i++) Thread.sleep(500);
    }

    @Before public void startSession() {
        app = RuntimeEnvironment.getApplication();
        Session.disconnect();
        Session.token = "";
        Session.foreground = false;
        Session.visibleConv = 0;
        ReflectionHelpers.setStaticField(Ui.class, "lastMsg", null); // an earlier test's toast would hide the same text
        Session.init(app);
    }

    /**
     * Screens of a test are never paused: their socket listeners go, and the screens' async work
     * still under way is let finish here, so none of it lands in the next test.
     */
    @After public void endSession() throws Exception {
        if (CallManager.get().active) CallManager.get().cleanup();
        Session.disconnect();
        Session.token = "";
        ((List<?>) ReflectionHelpers.getStaticField(Session.class, "listeners")).clear();
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(BaseActivity.class, "POOL");
        for (int i = 0; i < 200 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(25);
        ShadowLooper.idleMainLooper();
    }

    /** Registers a fresh account through the API; returns {token, user}. */
    protected static Map<String, Object> newUser(String nickname) throws Exception {
        String account = String.valueOf(10000000 + RND.nextInt(89999999));
        return Api.register(account, "pw" + account, nickname, "");
    }

    protected static long id(Map<String, Object> account) {
        return Json.num(Json.obj(account.get("user")).get("id"));
    }

    protected static String token(Map<String, Object> account) {
        return Json.str(account.get("token"));
    }

    /** Makes the account the app's logged-in session, as LoginActivity's success path does. */
    protected void loginAs(Map<String, Object> r) {
        Session.token = Json.str(r.get("token"));
        Map<String, Object> me = Json.obj(r.get("user"));
        Session.uid = Json.num(me.get("id"));
        Session.nickname = Json.str(me.get("nickname"));
        Session.username = Json.str(me.get("username"));
        Session.multiDevice = Json.bool(me.get("multi_device"));
        Session.save(app);
    }

    /** Two accounts that are friends, with the first one logged in; returns both. */
    protected List<Map<String, Object>> friends(String me, String other) throws Exception {
        Map<String, Object> a = newUser(me), b = newUser(other);
        Api.requestFriend(token(a), id(b));
        Api.acceptRequest(token(b), Json.num(Json.obj(Api.friendRequests(token(b)).get(0)).get("id")));
        loginAs(a);
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(a); out.add(b);
        return out;
    }

    /** Runs the steps with every server base on a closed port, as when the network is down. */
    protected static void offline(Runnable steps) throws Exception {
        Field f = Http.class.getDeclaredField("BASES");
        f.setAccessible(true);
        String[] bases = (String[]) f.get(null), saved = bases.clone();
        try {
            Arrays.fill(bases, "http://127.0.0.1:1");
            Http.resetBase();
            steps.run();
        } finally {
            System.arraycopy(saved, 0, bases, 0, bases.length);
            Http.resetBase();
        }
    }

    /** Runs the main looper until the condition holds (background work included), or fails. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException ignored) {}
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Every text shown in the view tree, joined by newlines. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    protected static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

    private static void collect(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
            if (v instanceof EditText && ((EditText) v).getHint() != null) sb.append(((EditText) v).getHint()).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The shown view whose own text (or hint) equals the given text. */
    protected static <T extends View> T find(View root, String text) {
        View v = findOrNull(root, text);
        if (v == null) fail("no view shows \"" + text + "\"");
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }

    protected static View findOrNull(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (text.contentEquals(tv.getText()) || (tv.getHint() != null && text.contentEquals(tv.getHint()))) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findOrNull(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** Clicks the view, or its nearest clickable parent. */
    protected static void click(View v) {
        View c = v;
        while (c != null && !c.hasOnClickListeners() && c.getParent() instanceof View) c = (View) c.getParent();
        (c != null && c.hasOnClickListeners() ? c : v).performClick();
        idle();
    }

    protected static String lastToast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t.toString();
    }

    /** Types text (unless null) into the latest AlertDialog's input and taps its positive button. */
    protected static void saveDialog(String text) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the next activity the app starts and returns its intent. */
    protected android.content.Intent nextStarted() {
        android.content.Intent[] i = new android.content.Intent[1];
        waitFor("an activity to start", () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }
}
