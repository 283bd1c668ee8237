/*
 * Covers MainActivity's 我 tab: the profile header, the ad grid and banner, the 设置App menu and the
 * 个性设置 ad switch, each checked through Robolectric shadows and the live server. me() opens the
 * tab, and setting() opens 设置App and taps an item by position. The tests use 0 for alerts, 1 for
 * the badge, 2 for keep-alive help, 3 for multi-device login, 4 for the block list, 5 for work
 * mode and 6 for updates. dialog() waits for a titled dialog and tap() presses its positive
 * button.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the 我 tab — profile header, ads, and the 设置App menu. */
public class MeTabTest extends AppTestBase {

    /**
     * Runs the main looper after the press, so the button's work, and any toast or activity start
     * it causes, has happened before the test checks it.
     */
    private static void tap(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Activity me() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(find(a.getWindow().getDecorView(), "我"));
        // Empties the queue of started intents, including the notification permission request, so
        // later nextStarted calls see only what the test itself triggers.
        while (shadowOf(app).getNextStartedActivity() != null) { } // the notification permission request
        return a;
    }

    /** Waits until the latest dialog has this title and returns it. */
    private static AlertDialog dialog(String title) {
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens 设置App and taps the item at that position. */
    private static void setting(Activity a, int item) {
        click(find(a.getWindow().getDecorView(), "设置App"));
        shadowOf(dialog("设置App")).clickOnItem(item);
        idle();
    }

    private NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    @Test public void headerShowsNicknameAndIdAndOpensProfile() throws Exception {
        Map<String, Object> u = newUser("头像主");
        loginAs(u);
        Activity a = me();
        String shown = screen(a);
        assertTrue(shown, shown.contains("头像主") && shown.contains("ID " + Json.str(Json.obj(u.get("user")).get("username"))));
        click(find(a.getWindow().getDecorView(), "头像主"));
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test public void notificationTestPostsNotification() throws Exception {
        loginAs(newUser("通知"));
        Activity a = me();
        setting(a, 0);
        tap(dialog("消息提醒"));
        // The test notification is looked up under id 4401, the same id the badge test expects.
        Notification n = shadowOf(nm()).getNotification(4401);
        assertNotNull(n);
        assertEquals("测试提醒", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已发测试通知", lastToast());
    }

    @Test public void badgeTestLightsForFiveSeconds() throws Exception {
        loginAs(newUser("角标"));
        Activity a = me();
        setting(a, 1);
        tap(dialog("桌面图标角标"));
        assertNotNull(shadowOf(nm()).getNotification(4401));
        // Advancing the main looper by five seconds runs the delayed removal, after which no
        // notification with that id remains.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(nm()).getNotification(4401));
    }

    @Test public void keepAliveHelpOpensBatterySettings() throws Exception {
        loginAs(newUser("保活"));
        Activity a = me();
        setting(a, 2);
        AlertDialog d = dialog("后台保活");
        assertTrue(shadowOf(d).getMessage().toString().contains("自启动管理"));
        tap(d);
        Intent it = nextStarted();
        // Confirming the keep-alive dialog asks for this package to be exempted from battery
        // optimisation, with the package named in the data URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
        assertEquals("package:" + app.getPackageName(), it.getDataString());
    }

    @Test public void multiDeviceSwitchFlipsServerSide() throws Exception {
        Map<String, Object> u = newUser("多端");
        String account = Json.str(Json.obj(u.get("user")).get("username"));
        // A second login on the same account plays another device, and its token must stop working
        // once multi-device login is turned off.
        String otherDevice = token(Api.login(account, "pw" + account));
        loginAs(u);
        Activity a = me();
        assertTrue(Session.multiDevice);
        setting(a, 3);
        tap(dialog("多设备登录"));
        // Turning the setting off goes through a confirmation dialog, while turning it back on
        // below needs no dialog and is only waited for.
        waitFor("switched off", () -> !Session.multiDevice);
        assertFalse(Json.bool(Api.me(Session.token).get("multi_device")));
        try { Api.me(otherDevice); fail("other device still signed in"); } catch (Http.ApiError expected) { }
        setting(a, 3);
        waitFor("switched on", () -> Session.multiDevice);
        assertTrue(Json.bool(Api.me(Session.token).get("multi_device")));
    }

    @Test public void blockListUnblocks() throws Exception {
        List<Map<String, Object>> ab = friends("屏蔽者", "被屏蔽");
        // The block is made by API, so the block list dialog's first entry begins with the blocked
        // nickname. Tapping that entry unblocks it, and the server's list becomes empty.
        Api.block(token(ab.get(0)), id(ab.get(1)));
        Activity a = me();
        setting(a, 4);
        AlertDialog d = dialog("屏蔽名单");
        assertTrue(shadowOf(d).getItems()[0].toString().startsWith("被屏蔽"));
        shadowOf(d).clickOnItem(0);
        waitFor("unblocked", () -> "已取消屏蔽".equals(lastToast()));
        assertTrue(Api.blocks(Session.token).isEmpty());
    }

    @Test public void workModeKeepsScreenOnAndLoopsAlert() throws Exception {
        List<Map<String, Object>> ab = friends("工作者", "客户");
        // Overlay permission is granted and every media source is given default info, so the
        // work-mode overlay card and its sound can start under Robolectric.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Activity a = me();
        setting(a, 5);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The message has to arrive over the live socket, so the test waits for Session to connect
        // before the customer sends it.
        waitFor("socket", Session::connected);
        long conv = Api.openDirect(token(ab.get(1)), id(ab.get(0)));
        Api.send(token(ab.get(1)), conv, "text", "在吗", null, "c1");
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The card's texts read as a title, the sender's nickname and the message, joined by
        // newlines.
        waitFor("overlay card", () -> overlay(wm).contains("客户消息\n客户\n在吗"));
        assertTrue(Sounds.working());
        Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue("the work alert vibrates", shadowOf(vib).isVibrating());
        // Tapping work mode a second time stops the sound and vibration, removes the overlay cards
        // and clears the keep-screen-on flag.
        setting(a, 5);
        assertFalse(Sounds.working());
        assertFalse(shadowOf(vib).isVibrating());
        assertEquals("", overlay(wm));
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Texts of the work-mode overlay cards now on screen. */
    private static String overlay(ShadowWindowManagerImpl wm) {
        // Joins the texts of application-overlay windows only and skips the other windows the
        // shadow window manager holds, so the result is empty when no card is shown.
        StringBuilder sb = new StringBuilder();
        for (View v : wm.getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                sb.append(texts(v));
        return sb.toString();
    }

    @Test public void onlineUpdateSaysUpToDate() throws Exception {
        loginAs(newUser("升级"));
        Activity a = me();
        setting(a, 6);
        waitFor("update answer", () -> lastToast().startsWith("已是最新"));
        // The reply carries the installed version name and code, here v1.0 and 1.
        assertTrue(lastToast(), lastToast().startsWith("已是最新 v1.0 (1)"));
    }

    @Test public void updateOfferedForHigherServerVersionNeedsInstallPermission() throws Exception {
        loginAs(newUser("旧版"));
        // With the installed versionCode set to 0, the server's v1.0 counts as newer, so the
        // update dialog appears. Confirming it without install permission shows a toast and opens
        // the unknown-sources settings.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        Activity a = me();
        setting(a, 6);
        tap(dialog("发现新版本 v1.0"));
        assertEquals("请先允许「安装未知来源应用」", lastToast());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().getAction());
    }

    @Test public void apkProviderServesOnlyCacheFiles() throws Exception {
        // update.apk goes in the cache directory and secret goes in its parent, outside the cache.
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "APK".getBytes());
        Files.write(new File(app.getCacheDir().getParentFile(), "secret").toPath(), "S".getBytes());
        try (InputStream in = app.getContentResolver().openInputStream(ApkProvider.uriFor(apk))) {
            assertEquals("APK", new String(in.readAllBytes()));
        }
        try {
            // This encoded ../ path would lead to the parent's secret file, and the provider must
            // refuse it with FileNotFoundException.
            app.getContentResolver().openInputStream(Uri.parse("content://" + ApkProvider.AUTHORITY + "/..%2Fsecret"));
            fail("served a file outside the cache");
        } catch (FileNotFoundException expected) { }
    }

    @Test public void adsShowGridAndBannerAndOpenDetailOrWeb() throws Exception {
        loginAs(newUser("看广告"));
        Activity a = me();
        View root = a.getWindow().getDecorView();
        // Ads arrive after the tab opens, so the test waits for the banner title before checking
        // the four grid titles.
        waitFor("ads", () -> screen(a).contains("春节红包活动"));
        String shown = screen(a);
        for (String t : new String[]{"微聊会员", "新人福利", "表情商店", "即将上线"}) assertTrue(shown, shown.contains(t));

        click(find(root, "微聊会员"));
        Intent detail = nextStarted();
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is built from the started intent, while root still refers to the main
        // screen for the clicks that follow.
        Activity d = Robolectric.buildActivity(AdDetailActivity.class, detail).setup().get();
        assertTrue(screen(d).contains("开通会员，聊天记录云端保存 90 天。"));
        click(find(d.getWindow().getDecorView(), "打开链接"));
        assertEquals("https://example.com/vip", loadedUrl(nextStarted()));

        click(find(root, "表情商店"));
        assertEquals("https://example.com/stickers", loadedUrl(nextStarted()));
        // The coming-soon entry starts nothing, while the banner starts an activity that carries
        // its text in the content extra.
        click(find(root, "即将上线"));
        assertNull(shadowOf(app).getNextStartedActivity());
        click(find(root, "春节红包活动"));
        assertEquals("除夕夜发红包，好友抢红包赢会员。", nextStarted().getStringExtra("content"));
    }

    /** Opens WebViewActivity with the intent and returns the url its WebView loaded. */
    private static String loadedUrl(Intent web) {
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        Activity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The page is the first child of the content view, and the test takes that page's second
        // child to be the WebView.
        ViewGroup page = (ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl();
    }

    @Test public void adPreferenceTurnsAdsOffAndOn() throws Exception {
        loginAs(newUser("免广告"));
        Activity a = me();
        waitFor("ads", () -> screen(a).contains("微聊会员"));
        // Runs twice, turning ads off and then on. Each round checks that the switch shows the
        // previous state, saves the new one and waits for the ad grid to hide or return. It then
        // reads ads_off from the server as 1 or 0.
        for (boolean off : new boolean[]{true, false}) {
            click(find(a.getWindow().getDecorView(), "个性设置"));
            // Item 1 of the 个性设置 menu opens the 个性 dialog, whose content view is the switch.
            shadowOf(dialog("个性设置")).clickOnItem(1);
            AlertDialog p = dialog("个性");
            Switch sw = (Switch) shadowOf(p).getView();
            assertEquals(!off, sw.isChecked());
            sw.setChecked(off);
            tap(p);
            waitFor("ads " + (off ? "gone" : "back"), () -> screen(a).contains("微聊会员") != off);
            assertEquals(off ? 1 : 0, Json.num(Api.adPref(Session.token).get("ads_off")));
        }
    }
}
