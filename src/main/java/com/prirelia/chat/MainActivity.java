/*
 * Runs the main screen after login, with four tabs: conversations, contacts, a moments feed, and a
 * personal page that holds ad slots and settings menus. buildRoot creates one content frame and a
 * fixed bottom bar. renderTab clears that frame and rebuilds the selected page from the in-memory
 * lists convs, friends, requests and moments. preloadCache fills those lists first from the local
 * store, and refresh then replaces them with a combined network fetch and saves the result back.
 * While the activity is resumed, Session events call refresh, and most settings actions run as
 * async Work/Done pairs whose success callbacks update Session state or re-render the current tab.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements Session.Ev so that on() receives pushed events. onResume registers the listener and
 * onPause removes it, so events arrive only while this screen is in the foreground.
 */
public class MainActivity extends BaseActivity implements Session.Ev {
    private FrameLayout content;
    /**
     * Holds the four tab icons, indexed by tab position 0..3 in the same order as the tab
     * variable. buildRoot fills them. renderTab dereferences tabIcons and labels without null
     * checks, so buildRoot must run before any render.
     */
    private final ImageView[] tabIcons = new ImageView[4];
    private final TextView[] tabBadges = new TextView[4];  // 底栏数字角标：索引0=消息，1=通讯录
    /**
     * Holds the tab captions, indexed like tabIcons. renderTab recolours them green for the
     * selected tab and grey for the rest.
     */
    private final TextView[] labels = new TextView[4];
    private final View[] tabs = new View[4];
    /**
     * Holds raw conversation entries, read through Json.obj wherever they are used. refresh clears
     * and refills the list, while preloadCache fills it only when it is empty. ConvAdapter,
     * openChat and isGroupConv all index or search this same list.
     */
    private final List<Object> convs = new ArrayList<Object>();
    /**
     * Holds friend entries taken from the "friends" key of the contacts object. It feeds the
     * contacts page rows and the remark lookup in editRemark.
     */
    private final List<Object> friends = new ArrayList<Object>();
    /**
     * Holds pending friend requests from the "requests" key. Only the list size is used here: for
     * the contacts tab badge and for the count on the new-friends row.
     */
    private final List<Object> requests = new ArrayList<Object>();
    /**
     * Holds moment entries that MomentsFeed.create renders. loadMoments fully replaces the list on
     * success.
     */
    private final List<Object> moments = new ArrayList<Object>();
    private TextView chatBadge;
    /**
     * momentsLoaded stops buildDiscover from fetching again on every render. momentsLoading stops
     * a second fetch from starting while one is still in flight.
     */
    private boolean momentsLoaded, momentsLoading;
    /**
     * Holds the composer opened from the moments page. It is kept in a field so onActivityResult
     * can hand results to it before the default handling.
     */
    private MomentComposer composer;
    /**
     * Index of the selected tab: 0 conversations, 1 contacts, 2 moments, 3 personal page.
     * renderTab treats any value other than 0..2 as the personal page.
     */
    private int tab = 0;
    /**
     * Set while refresh has a request outstanding, so overlapping calls from onResume, events and
     * callbacks are dropped instead of racing on the shared lists.
     */
    private boolean loading = false;
    private boolean notifyWarned = false;  // 通知关闭只提醒这一次
    private boolean overlayWarned = false; // 悬浮窗权限只提醒一次
    private static final boolean NO_ADS = false;
    // 广告数据内存缓存，60 秒内不重复请求
    private static List<Object> adsCache;
    /**
     * Holds the wall-clock time in milliseconds of the last successful ad fetch, which loadAds
     * compares against. Both ad statics outlive a single activity instance, so logout and
     * saveAdPref reset them by hand.
     */
    private static long adsCacheAt;
    private LinearLayout adsBox; // "我"页广告位
    private boolean offlineWarned = false; // 离线只提示一次；离线时不显示好友在线状态

    /**
     * The order matters. The login check runs first so that nothing is built for a logged-out
     * user. The layout is built before any code touches the tab arrays or the content frame.
     * Cached data is rendered before the network refresh replaces it.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!Session.loggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // buildRoot must run before updateTabBadges and renderTab, because both read the tab view
        // arrays and the content frame that it creates.
        setContentView(buildRoot());
        askNotificationPermission();
        maybeAskBatteryWhitelist();
        // 先从缓存刷一遍，网络上来再由 refresh() 覆盖
        preloadCache();
        updateTabBadges();
        renderTab();
        // The network refresh starts after the cached render, so its success callback overwrites
        // what preloadCache showed. The socket connection opens after that.
        refresh();
        Session.connect();
        KeepAlive.startService(this);
        KeepAlive.schedule(this);
    }

    // Android 13+ 通知要显式授权，否则来消息静默无提示
    private void askNotificationPermission() {
        // Below API 33 there is no runtime notification permission to request, so the method
        // returns without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // Returns early when the permission is already granted, so the system prompt is only
        // raised when it can actually change something.
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9001);
    }

    // 加白名单让微聊后台长连接不被省电策略掐死（小米/华为等不加后台就收不到消息）
    private void maybeAskBatteryWhitelist() {
        // The battery_asked flag lives in the "session" preferences file. It is written before the
        // dialog appears, so the prompt is shown at most once for this app's data, whichever
        // button the user taps.
        android.content.SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
        if (sp.getBoolean("battery_asked", false)) return;
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        // When the app is already exempt, the method returns without setting the flag, so a later
        // loss of the exemption can still trigger the prompt. A null PowerManager falls through to
        // the prompt.
        if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        sp.edit().putBoolean("battery_asked", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("让消息别漏掉")
                .setMessage("微聊需要在后台保持连接才能及时收到消息。\n\n请在接下来弹出的系统设置里选择「允许」。\n小米 / 华为 / OPPO / vivo 等手机，还需要在系统的「自启动管理」里允许微聊自启动。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            // Asks for an exemption for this package only, using a package: URI
                            // built from getPackageName.
                            Intent it = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(it);
                        } catch (Exception e) {
                            // If the per-app request cannot be started, the general battery
                            // optimization list opens instead. A failure there is swallowed, so
                            // the tap does nothing rather than crash.
                            try { startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Exception ignore) {}
                        }
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    // 切换工作模式，开启时检查悬浮窗权限
    private void toggleWorkMode() {
        // Reads the stored state, inverts it, saves it with setEnabled, then calls apply. The
        // overlay check runs only when switching on, because the overlay is needed only while the
        // mode is active.
        boolean on = !WorkMode.isEnabled(this);
        WorkMode.setEnabled(this, on);
        WorkMode.apply(this);
        if (on) ensureOverlayPermission();
        Ui.toast(this, on ? "工作模式已开启" : "工作模式已关闭");
    }

    // onResume 时检查：工作模式开着却没有悬浮窗权限就提醒一次
    private void maybeAskOverlay() {
        // overlayWarned belongs to this activity instance, so a recreated activity can prompt once
        // more. Skipping the dialog after the first time avoids a prompt on every resume.
        if (overlayWarned) return; // 本页面只提醒一次
        if (!WorkMode.isEnabled(this)) return;
        // If the overlay permission check itself throws, the method returns quietly instead of
        // showing a prompt it cannot verify.
        try { if (android.provider.Settings.canDrawOverlays(this)) return; } catch (Throwable ignore) { return; }
        // The flag is set only when a prompt is actually about to be shown. Resumes where
        // permission is present or the mode is off do not use up the single reminder.
        overlayWarned = true;
        ensureOverlayPermission();
    }

    // 引导开启悬浮窗权限
    private void ensureOverlayPermission() {
        // Re-checks the permission so that callers such as toggleWorkMode can call this method
        // unconditionally. A throwing check is treated as nothing to do.
        try { if (android.provider.Settings.canDrawOverlays(this)) return; } catch (Throwable ignore) { return; }
        new AlertDialog.Builder(this)
                .setTitle("需要悬浮窗权限")
                .setMessage("工作模式在后台收到客户消息/来电时，会用悬浮窗提醒。\n请允许「显示在其他应用上层」。")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            // Opens the system overlay permission page for this package. If that
                            // intent cannot start, the app details page is tried instead.
                            Intent it = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(it);
                        } catch (Exception e) { openAppDetails(); }
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * Warns once per activity instance when Session reports that notifications are disabled. The
     * flag is set only when the dialog is actually shown, so resumes with notifications on leave
     * it unset.
     */
    private void maybeWarnNotifications() {
        if (notifyWarned) return;
        if (Session.notificationsEnabled(this)) return;
        notifyWarned = true;
        new AlertDialog.Builder(this)
                .setTitle("消息提醒没开")
                .setMessage("系统里微聊的通知被关闭了，收到消息和来电都不会提醒。\n\n点「去开启」，把「消息通知」和「语音/视频来电」都打开。")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { openNotificationSettings(); }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    // 消息提醒排查说明，附测试按钮
    private void showNotificationHelp() {
        new AlertDialog.Builder(this)
                .setTitle("消息提醒")
                .setMessage("收不到提醒时请检查：\n" +
                        "1. 系统通知没被关（通知设置）\n" +
                        "2. 「消息通知」「语音/视频来电」两个渠道都允许响铃和震动\n" +
                        "3. 后台保活已设置（电池不限制 + 自启动 + 后台弹出界面）\n\n" +
                        "可以点「测试提醒」看本机能不能正常弹通知。")
                .setPositiveButton("测试提醒", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Fires a test notification and plays the message sound, so the user can
                        // check both the notification path and the audio path from one tap.
                        Session.notifyTest(MainActivity.this);
                        Sounds.playMessage(MainActivity.this); // 顺带试听提示音
                        Ui.toast(MainActivity.this, "已发测试通知");
                    }
                })
                .setNeutralButton("通知设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { openNotificationSettings(); }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    // 桌面角标说明：vivo / iQOO 单独给出开启路径
    private void showBadgeHelp() {
        // Normalizes the manufacturer with Locale.ROOT so that lower-casing does not depend on the
        // device language. A null value becomes an empty string, so the contains checks below
        // cannot throw.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
        boolean vivo = manufacturer.contains("vivo") || manufacturer.contains("iqoo");
        StringBuilder sb = new StringBuilder();
        // Puts a warning first when notifications are off, because the message says the badge
        // cannot show in that state whatever the launcher setting.
        if (!Session.notificationsEnabled(this)) {
            sb.append("⚠ 系统通知现在是关闭的，角标不会显示。\n\n");
        }
        // When the manufacturer string contains either brand substring, the text is a
        // vendor-specific walkthrough. Otherwise it lists settings paths for several vendors.
        if (vivo) {
            sb.append("vivo / iQOO 的桌面角标默认关闭，而且开关只对「已适配角标」的 App 显示：\n\n")
              .append("1. 设置 → 通知与状态栏 → 应用通知管理 → 微聊\n")
              .append("2. 打开「桌面图标角标」（部分系统叫「应用图标标记」）\n")
              .append("3. 如果没有这一项：先装最新版 App，再重新进这个页面\n")
              .append("4. 部分系统只显示红点，不显示数字，这是系统限制\n\n")
              .append("点「测试角标」会发一条测试通知，并点亮角标 5 秒。");
        } else {
            sb.append("有新消息时，桌面图标右上角会显示未读数红点，和微信一样。\n\n")
              .append("看不到红点时，检查：\n")
              .append("1. 系统通知没被关（见「消息提醒」）\n")
              .append("2. 系统的「桌面图标角标」开关：\n")
              .append("   · 华为 / 荣耀：设置 → 通知和状态栏 → 桌面图标角标\n")
              .append("   · 小米 / Redmi：设置 → 通知与控制中心 → 桌面图标角标\n")
              .append("   · OPPO / 一加 / realme：设置 → 通知与状态栏 → 桌面图标角标\n")
              .append("   · vivo / iQOO：设置 → 通知与状态栏 → 应用通知管理 → 微聊 → 桌面图标角标\n")
              .append("3. 用系统默认桌面（第三方桌面不一定支持）\n\n")
              .append("点「测试角标」可以看这台手机支不支持。");
        }
        new AlertDialog.Builder(this)
                .setTitle("桌面图标角标")
                .setMessage(sb.toString())
                .setPositiveButton("测试角标", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Badge.test runs together with a test notification, and the toast tells
                        // the user the badge stays lit for five seconds.
                        Badge.test(MainActivity.this);
                        Session.notifyTest(MainActivity.this);
                        Ui.toast(MainActivity.this, "已发测试通知，角标亮 5 秒");
                    }
                })
                .setNeutralButton("去通知设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { openNotificationSettings(); }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    // 跳到微聊的通知设置页，失败时退到应用详情
    private void openNotificationSettings() {
        try {
            // The per-app notification settings page needs the package passed as
            // EXTRA_APP_PACKAGE. If the intent cannot be started, the method falls back to
            // openAppDetails.
            Intent it = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            it.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(it);
        } catch (Exception e) { openAppDetails(); }
    }

    /**
     * This is the last fallback for the settings shortcuts, so its own failure is swallowed and
     * the tap simply has no effect.
     */
    private void openAppDetails() {
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignore) {}
    }

    /**
     * Shows keep-alive guidance. The battery button uses the same per-app exemption request as
     * maybeAskBatteryWhitelist, but falls back to the app details page instead of the general
     * list.
     */
    private void showKeepAliveHelp() {
        new AlertDialog.Builder(this)
                .setTitle("后台保活")
                .setMessage("微聊靠后台常驻服务收消息和来电，被系统清理后就收不到提醒。\n\n请确认：\n" +
                        "1. 允许通知（消息提醒）\n" +
                        "2. 电池优化选「不限制 / 允许后台运行」\n" +
                        "3. 小米 / 华为 / OPPO / vivo 还要在系统的「自启动管理」里允许微聊\n" +
                        "4. vivo / 小米还要允许「后台弹出界面」，否则来电界面弹不出来\n\n" +
                        "另外别在最近任务里把微聊划掉。")
                .setPositiveButton("电池优化", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            Intent it = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(it);
                        } catch (Exception e) { openAppDetails(); }
                    }
                })
                .setNeutralButton("应用详情", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { openAppDetails(); }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Builds the screen as a vertical column: a content frame that takes all remaining height,
     * with a four-cell tab bar below it. The pages themselves are not created here; renderTab
     * inserts them into content.
     */
    private View buildRoot() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        content = new FrameLayout(this);
        // Uses MATCH_PARENT width, zero height and weight 1, so the frame gets all the height the
        // bar does not need.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(0xFFF7F7F7);
        bar.setPadding(0, Ui.dp(this, 6f), 0, Ui.dp(this, 6f));
        // ic and tt are parallel arrays, and their index is also the tab number stored in tab when
        // a cell is tapped.
        int[] ic = {R.drawable.ic_tab_chat, R.drawable.ic_tab_contacts, R.drawable.ic_tab_discover, R.drawable.ic_tab_me};
        String[] tt = {"微聊", "通讯录", "发现", "我"};
        for (int i = 0; i < 4; i++) {
            LinearLayout cell = Ui.column(this);
            cell.setGravity(Gravity.CENTER);
            // Copies the loop index into a final local so the anonymous click listener can capture
            // it.
            final int idx = i;
            ImageView iv = new ImageView(this);
            iv.setImageResource(ic[i]);
            iv.setColorFilter(0xFF7A7E83);
            tabIcons[i] = iv;
            // 数字角标：覆在图标右上
            FrameLayout iconBox = new FrameLayout(this);
            // Stacks the 24dp icon and the count badge in one FrameLayout. Top|END gravity places
            // the badge over the icon's upper-right corner.
            iconBox.addView(iv, new FrameLayout.LayoutParams(Ui.dp(this, 24f), Ui.dp(this, 24f)));
            TextView badge = Ui.text(this, "", 9f, Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.round(Ui.RED, 8f, this));
            badge.setPadding(Ui.dp(this, 3f), 0, Ui.dp(this, 3f), 0);
            // Each badge starts hidden. setTabBadge is the only code that shows it, and only for a
            // positive count.
            badge.setVisibility(TextView.GONE);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, Ui.dp(this, 16f));
            bp.gravity = Gravity.TOP | Gravity.END;
            iconBox.addView(badge, bp);
            tabBadges[i] = badge;
            TextView tv = Ui.text(this, tt[i], 10f, 0xFF7A7E83);
            labels[i] = tv;
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setIncludeFontPadding(false);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this, 26f), Ui.dp(this, 24f));
            ip.gravity = Gravity.CENTER_HORIZONTAL;
            cell.addView(iconBox, ip);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tp.topMargin = Ui.dp(this, 2f);
            cell.addView(tv, tp);
            cell.setPadding(0, Ui.dp(this, 4f), 0, Ui.dp(this, 4f));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Switching tabs only changes the index and rebuilds the page. Data is not
                    // refetched, except for ads when the personal page is chosen.
                    tab = idx;
                    renderTab();
                    // 切到我页时加载广告
                    if (idx == 3) { loadAds(); }
                }
            });
            tabs[i] = cell;
            // Zero width with weight 1 splits the bar into four equal cells, whatever the caption
            // lengths.
            bar.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    @Override protected void onResume() {
        super.onResume();
        // Adding the listener here and removing it in onPause limits event handling to the visible
        // screen. on() relies on this because it re-renders views.
        Session.addListener(this);
        if (Session.loggedIn()) {
            // Runs only while still logged in, so a session cleared elsewhere does not trigger
            // dialogs or network calls on the way out.
            maybeWarnNotifications();
            maybeAskOverlay(); // 工作模式+没悬浮窗权限：用户从设置返回时顺手提醒一次
            refresh();
            Outbox.flushAsync(this);
            // 我页：回到前台时刷新广告位
            if (tab == 3) { renderTab(); loadAds(); }
        }
    }

    @Override protected void onPause() {
        super.onPause();
        Session.removeListener(this);
    }

    /**
     * Fetches conversations and contacts together and swaps them into the in-memory lists. It then
     * updates both badges, re-renders the page, and saves both results for the next cold start.
     */
    private void refresh() {
        // Drops calls made while a fetch is outstanding. Events and onResume can arrive in quick
        // succession, and each would otherwise start its own request.
        if (loading) return;
        loading = true;
        async(new Work<Object[]>() {
            public Object[] run() throws Exception {
                // Both calls run in one Work, so the success callback receives them as r[0] and
                // r[1] and the lists never mix data from two fetches.
                return new Object[]{ Api.conversations(Session.token), Api.contacts(Session.token) };
            }
        }, new Done<Object[]>() {
            public void ok(Object[] r) {
                // loading is cleared in both callbacks. If either branch missed it, every later
                // refresh would return early for the rest of the activity's life.
                loading = false;
                convs.clear();
                convs.addAll(Json.arr(r[0]));
                Map<String, Object> contacts = Json.obj(r[1]);
                friends.clear();
                friends.addAll(Json.arr(contacts.get("friends")));
                requests.clear();
                requests.addAll(Json.arr(contacts.get("requests")));
                // Syncs the badge before the views are rebuilt, so the launcher count matches the
                // same convs list shown on screen.
                Badge.sync(MainActivity.this, convs); // 总未读数同步到桌面角标
                updateTabBadges();
                renderTab();
                // Saves the freshly fetched data so the next cold start can show it through
                // preloadCache before any network reply.
                Store.saveConversations(MainActivity.this, convs);
                Store.saveContacts(MainActivity.this, contacts);
                offlineWarned = false; // 网络恢复，清除离线标记
            }
            public void fail(String msg) {
                loading = false;
                // 取不到最新数据时先把本地会话摆上，避免聊天页一直空空如也
                if (convs.isEmpty()) {
                    // Loads the cache only when nothing is in memory. A failure after an earlier
                    // success keeps the newer in-memory lists instead of going back to the stored
                    // copy.
                    preloadCache();
                    updateTabBadges();
                    renderTab();
                }
                // 把"网络不可用"告诉用户
                if (!offlineWarned) {
                    // offlineWarned also changes rendering: the conversation subtitle shows the
                    // offline text, and contact presence is forced to offline. The next successful
                    // refresh resets it.
                    offlineWarned = true;
                    Ui.toast(MainActivity.this, "网络不可用，显示本地记录");
                }
            }
        });
    }

    /** 首帧先显示本地缓存的会话和通讯录 */
    private void preloadCache() {
        // Does nothing once conversations are present. friends and requests are replaced by the
        // cached lists, since a failed refresh with no conversations loads them again.
        if (!convs.isEmpty()) return;
        convs.addAll(Store.conversations(this));
        // Reads the cached contacts through the same friends and requests keys that refresh uses
        // on the network object it saves.
        Map<String, Object> contacts = Store.contacts(this);
        friends.clear();
        friends.addAll(Json.arr(contacts.get("friends")));
        requests.clear();
        requests.addAll(Json.arr(contacts.get("requests")));
        // 有缓存时先同步桌面角标
        if (!convs.isEmpty()) Badge.sync(this, convs);
    }

    /**
     * Shows the count text or hides the view. For example, n = 7 shows "7", n = 150 shows "99+",
     * and n = 0 or any negative value hides the badge.
     */
    private void setTabBadge(TextView v, int n) {
        if (v == null) return;
        if (n <= 0) { v.setVisibility(TextView.GONE); return; }
        v.setText(n > 99 ? "99+" : String.valueOf(n));
        v.setVisibility(TextView.VISIBLE);
    }

    /** 底栏两处数字角标：微聊=未读消息之和，通讯录=待处理申请 */
    private void updateTabBadges() {
        // Sums unread over all conversations. For example, two entries with unread 3 and 5 give
        // the conversations tab the text "8".
        int unread = 0;
        for (Object x : convs) unread += (int) Json.num(Json.obj(x).get("unread"));
        if (tabBadges[0] != null) setTabBadge(tabBadges[0], unread);
        // The contacts tab shows the number of pending friend requests rather than an unread
        // total.
        if (tabBadges[1] != null) setTabBadge(tabBadges[1], requests.size());
    }

    /**
     * Recolours all four tab cells, then replaces the content frame with a freshly built page.
     * Every call creates new views, so callers re-render after data changes instead of notifying
     * existing adapters.
     */
    private void renderTab() {
        for (int i = 0; i < 4; i++) {
            boolean sel = (i == tab);
            tabIcons[i].setColorFilter(sel ? Ui.GREEN : 0xFF7A7E83);
            labels[i].setTextColor(sel ? Ui.GREEN : 0xFF7A7E83);
        }
        content.removeAllViews();
        switch (tab) {
            case 0: content.addView(buildChats()); break;
            case 1: content.addView(buildContacts()); break;
            case 2: content.addView(buildDiscover()); break;
            // The default branch covers tab 3, so any index outside 0..2 lands on the personal
            // page.
            default: content.addView(buildMe()); break;
        }
    }

    // ---- 微聊 ----

    private View buildChats() {
        // Builds the conversations page. When convs is empty it shows a placeholder instead of the
        // list, so the list view is created but never added to the layout.
        LinearLayout col = Ui.column(this);
        col.addView(Ui.toolbar(this, "微聊", false, null, null));
        final ListView lv = new ListView(this);
        lv.setDivider(new ColorDrawable(Ui.LINE));
        lv.setDividerHeight(1);
        lv.setBackgroundColor(Ui.CARD);
        if (convs.isEmpty()) {
            TextView empty = Ui.text(this, "还没有聊天\n点通讯录右上角＋加朋友", 14f, 0xFFB2B2B2);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 80f), 0, 0);
            col.addView(empty, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            lv.setAdapter(new ConvAdapter());
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                    // pos maps straight into convs, because ConvAdapter adds no header rows. The
                    // conversation id is read from that entry.
                    openChat(Json.num(Json.obj(convs.get(pos)).get("id")));
                }
            });
            col.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        return col;
    }

    /**
     * Builds a new row on every getView call and ignores the recycled view. Each row reads its
     * entry from convs by position at bind time.
     */
    private class ConvAdapter extends BaseAdapter {
        @Override public int getCount() { return convs.size(); }
        @Override public Object getItem(int p) { return convs.get(p); }
        /**
         * The item id is just the position. Nothing in this class uses ids from the adapter.
         */
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int pos, View cv, ViewGroup parent) {
            Map<String, Object> c = Json.obj(convs.get(pos));
            LinearLayout row = Ui.row(MainActivity.this);
            row.setPadding(Ui.dp(MainActivity.this, 14f), Ui.dp(MainActivity.this, 10f),
                    Ui.dp(MainActivity.this, 14f), Ui.dp(MainActivity.this, 10f));
            row.setBackgroundColor(Ui.CARD);
            String name = Json.str(c.get("name"));
            long cid = Json.num(c.get("id"));
            row.addView(Ui.avatarFor(MainActivity.this, name, cid, Json.str(c.get("avatar")), 46));
            LinearLayout mid = Ui.column(MainActivity.this);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1);
            mp.leftMargin = Ui.dp(MainActivity.this, 12f);
            row.addView(mid, mp);
            Map<String, Object> peerInfo = Json.obj(c.get("peer"));
            // The verified mark applies only to direct conversations whose peer object has the
            // official flag. Group conversations never get it.
            boolean verified = "direct".equals(Json.str(c.get("type"))) && Json.bool(peerInfo.get("official"));
            TextView nt = Ui.text(MainActivity.this, Ui.officialText(MainActivity.this, name, verified, false), 16f, Ui.TEXT);
            nt.setSingleLine(true);
            nt.setEllipsize(TextUtils.TruncateAt.END);
            mid.addView(nt);
            Map<String, Object> last = Json.obj(c.get("last_message"));
            // The subtitle previews the last message by type and content. A conversation with no
            // last message starts with an empty subtitle.
            String subtitle = last.isEmpty() ? "" : Ui.preview(Json.str(last.get("type")), Json.str(last.get("content")));
            // 单聊没有最后一条消息时，副标题显示对方在线状态
            if (subtitle.isEmpty() && "direct".equals(Json.str(c.get("type")))) {
                Map<String, Object> peer = Json.obj(c.get("peer"));
                // Uses a last_seen of 0 when there is no peer, so the last-seen branch below is
                // skipped for that case.
                long seen = peer == null ? 0 : Json.num(peer.get("last_seen"));
                // The offline notice wins over presence, because online state from a failed
                // refresh is stale. Otherwise the order is online first, then last seen, then an
                // empty subtitle.
                if (offlineWarned) subtitle = "网络不可用，显示本地记录";
                else if (peer != null && Json.bool(peer.get("online"))) subtitle = "在线";
                else if (seen > 0) subtitle = "最后上线 " + Ui.lastSeen(seen);
            }
            TextView st = Ui.text(MainActivity.this, subtitle, 13f, Ui.SUB);
            st.setSingleLine(true);
            st.setEllipsize(TextUtils.TruncateAt.END);
            st.setPadding(0, Ui.dp(MainActivity.this, 4f), 0, 0);
            mid.addView(st);
            LinearLayout right = Ui.column(MainActivity.this);
            right.setGravity(Gravity.END);
            // The time comes from the last message when there is one, or from the conversation's
            // own created_at, so new empty conversations still show a time.
            long when = Json.num(last.isEmpty() ? c.get("created_at") : last.get("created_at"));
            right.addView(Ui.text(MainActivity.this, fmtListTime(when), 12f, 0xFFB2B2B2));
            int unread = (int) Json.num(c.get("unread"));
            if (unread > 0) {
                // Caps the count text the same way as the tab badge, so 120 unread shows "99+".
                TextView badge = Ui.text(MainActivity.this, unread > 99 ? "99+" : String.valueOf(unread), 11f, Color.WHITE);
                badge.setGravity(Gravity.CENTER);
                badge.setBackground(Ui.round(Ui.RED, 9f, MainActivity.this));
                badge.setPadding(Ui.dp(MainActivity.this, 5f), 0, Ui.dp(MainActivity.this, 5f), 0);
                LinearLayout.LayoutParams bp = Ui.lp(-2, Ui.dp(MainActivity.this, 18f));
                bp.topMargin = Ui.dp(MainActivity.this, 6f);
                right.addView(badge, bp);
            }
            row.addView(right);
            return row;
        }
    }

    /**
     * Formats a timestamp in seconds for the conversation list. It returns "" for zero or negative
     * input, a clock time for today, "昨天" for yesterday, and otherwise month/day without leading
     * zeros.
     */
    static String fmtListTime(long ts) {
        if (ts <= 0) return "";
        // Timestamps arrive in seconds and are scaled to milliseconds for Date.
        java.util.Date td = new java.util.Date(ts * 1000L);
        java.util.Date now = new java.util.Date();
        java.text.SimpleDateFormat a = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        java.text.SimpleDateFormat b = new java.text.SimpleDateFormat("M/d", java.util.Locale.getDefault());
        long diff = now.getTime() - td.getTime();
        // For example, a message from 09:15 today, read at 14:00, is 4h45m old and falls on the
        // same day of the month, so it shows "09:15". getDate compares only the day of the month,
        // so the 24h limit is what rules out the same day number in another month.
        if (diff < 86400000L && td.getDate() == now.getDate()) return a.format(td);
        // Under 48 h and the day before today shows "昨天". Older messages show M/d.
        java.util.Calendar y = java.util.Calendar.getInstance(); y.add(java.util.Calendar.DATE, -1);
        // Compares formatted month/day strings with today minus one day. A message from 23:00
        // yesterday, read at 10:00, is 11h old but fails the day check above, so it lands here and
        // shows "昨天".
        if (diff < 172800000L && b.format(td).equals(b.format(y.getTime()))) return "昨天";
        return b.format(td);
    }

    /**
     * Looks up the friend's current remark and nickname so the dialog can be prefilled. If the id
     * is not found in friends, both start as empty strings.
     */
    private void editRemark(final long fid) {
        // 预读好友当前的备注和昵称
        String initial = "", nick = "";
        for (Object fo : friends) {
            Map<String, Object> x = Json.obj(fo);
            if (Json.num(x.get("id")) == fid) {
                initial = Json.str(x.get("remark"));
                nick = Json.str(x.get("nickname"));
                break;
            }
        }
        RemarkDialog.show(this, fid, nick, initial, new RemarkDialog.OnSaved() {
            // On save the whole contacts and conversations refresh runs again, so the new remark
            // shows up in both lists.
            public void saved(String remark) { refresh(); }
        });
    }

    // 打开好友资料页
    private void openFriendInfo(long fid, Map<String, Object> f) {
        // Passes the friend's fields as individual extras taken from the list entry, so the
        // profile screen starts with the data this screen already has.
        Intent in = new Intent(this, FriendInfoActivity.class);
        in.putExtra("friend_id", fid);
        in.putExtra("friend_name", Json.str(f.get("nickname")));
        in.putExtra("friend_username", Json.str(f.get("username")));
        in.putExtra("friend_remark", Json.str(f.get("remark")));
        in.putExtra("friend_avatar", Json.str(f.get("avatar")));
        in.putExtra("friend_bio", Json.str(f.get("bio")));
        // Any Throwable from startActivity becomes a toast with its message instead of a crash.
        try { startActivity(in); }
        catch (Throwable ex) { Ui.toast(this, "打开资料页失败：" + ex.getMessage()); }
    }

    /**
     * Returns false when the id is not found in convs, which is also the answer for direct
     * conversations.
     */
    private boolean isGroupConv(long convId) {
        for (Object o : convs) {
            Map<String, Object> c = Json.obj(o);
            if (Json.num(c.get("id")) == convId) return "group".equals(Json.str(c.get("type")));
        }
        return false;
    }

    /**
     * Adds title and type only when the id is found in convs. A conversation missing from the
     * current list opens with just conv_id and is_group false.
     */
    private void openChat(long convId) {
        Intent it = new Intent(this, ChatActivity.class);
        it.putExtra("conv_id", convId);
        it.putExtra("is_group", isGroupConv(convId));
        for (Object o : convs) {
            Map<String, Object> c = Json.obj(o);
            if (Json.num(c.get("id")) == convId) {
                it.putExtra("title", Json.str(c.get("name")));
                it.putExtra("type", Json.str(c.get("type")));
                break;
            }
        }
        startActivity(it);
    }

    // ---- 通讯录 ----

    private View buildContacts() {
        // Builds the contacts page: a toolbar with a "＋" for adding friends, and one list that
        // combines two fixed entry rows, a count header, and the friends.
        LinearLayout col = Ui.column(this);
        TextView plus = Ui.text(this, "＋", 24f, Ui.TEXT);
        plus.setGravity(Gravity.CENTER);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, AddFriendActivity.class)); }
        });
        col.addView(Ui.toolbar(this, "通讯录", false, null, plus));

        final ListView lv = new ListView(this);
        lv.setDivider(new ColorDrawable(Ui.LINE));
        lv.setDividerHeight(1);
        lv.setBackgroundColor(Ui.CARD);
        // Mixes marker strings with friend maps. The adapter and the click handler tell them apart
        // with string equality and instanceof checks.
        final List<Object> rows = new ArrayList<Object>();
        rows.add("new_friends");
        rows.add("new_group");
        rows.add("header");
        rows.addAll(friends);
        lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int p) { return rows.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public int getViewTypeCount() { return 3; }
            // Gives the header type 2, the other marker strings type 1, and friend maps type 0.
            // This matches getViewTypeCount of 3.
            @Override public int getItemViewType(int p) {
                Object it = rows.get(p);
                if ("header".equals(it)) return 2;
                if (it instanceof String) return 1;
                return 0;
            }
            @Override public View getView(int pos, View cv, ViewGroup parent) {
                Object it = rows.get(pos);
                if ("header".equals(it)) {
                    // The header text shows the size of friends at bind time, for example "好友（12）"
                    // for twelve friends.
                    TextView h = Ui.text(MainActivity.this, "好友（" + friends.size() + "）", 13f, Ui.SUB);
                    h.setPadding(Ui.dp(MainActivity.this, 14f), Ui.dp(MainActivity.this, 10f),
                            Ui.dp(MainActivity.this, 14f), Ui.dp(MainActivity.this, 6f));
                    h.setBackgroundColor(Ui.BG);
                    return h;
                }
                LinearLayout row = Ui.row(MainActivity.this);
                row.setPadding(Ui.dp(MainActivity.this, 14f), Ui.dp(MainActivity.this, 11f),
                        Ui.dp(MainActivity.this, 14f), Ui.dp(MainActivity.this, 11f));
                row.setBackgroundColor(Ui.CARD);
                if (it instanceof String) {
                    boolean isNew = "new_friends".equals(it);
                    TextView icon = Ui.text(MainActivity.this, isNew ? "👋" : "👥", 20f, Color.WHITE);
                    icon.setGravity(Gravity.CENTER);
                    icon.setBackground(Ui.round(isNew ? 0xFFFA9D3B : 0xFF4FA8D8, 6f, MainActivity.this));
                    row.addView(icon, Ui.lp(Ui.dp(MainActivity.this, 46f), Ui.dp(MainActivity.this, 46f)));
                    TextView label = Ui.text(MainActivity.this, isNew ? "新的朋友" : "发起群聊", 16f, Ui.TEXT);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1);
                    lp1.leftMargin = Ui.dp(MainActivity.this, 12f);
                    row.addView(label, lp1);
                    // The new-friends row shows the raw request count with no 99+ cap, and shows
                    // nothing when the list is empty.
                    if (isNew && !requests.isEmpty()) {
                        TextView b = Ui.text(MainActivity.this, String.valueOf(requests.size()), 11f, Color.WHITE);
                        b.setGravity(Gravity.CENTER);
                        b.setBackground(Ui.round(Ui.RED, 9f, MainActivity.this));
                        b.setPadding(Ui.dp(MainActivity.this, 5f), 0,
                                Ui.dp(MainActivity.this, 5f), 0);
                        row.addView(b, Ui.lp(-2, Ui.dp(MainActivity.this, 18f)));
                    }
                    return row;
                }
                final Map<String, Object> f = Json.obj(it);
                String nickname = Json.str(f.get("nickname"));
                View avatar = Ui.avatarFor(MainActivity.this, nickname, Json.num(f.get("id")), Json.str(f.get("avatar")), 44);
                // The avatar, the name, the info column and the ID line each get their own click
                // listener that opens the profile. Long presses on the column or the row open the
                // remark editor.
                final long avatarFid = Json.num(f.get("id"));
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openFriendInfo(avatarFid, f); }
                });
                row.addView(avatar);
                LinearLayout colInfo = Ui.column(MainActivity.this);
                LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(0, -2, 1);
                lpInfo.leftMargin = Ui.dp(MainActivity.this, 12f);
                row.addView(colInfo, lpInfo);
                final long fid = Json.num(f.get("id"));
                String remark = Json.str(f.get("remark"));
                String disp;
                // Shows the first line of a remark, cut to 24 characters plus "…", with the
                // nickname in full-width brackets unless it matches. For example, remark "X\nY"
                // with nickname "Z" shows "X（Z）", while remark "Z" with nickname "Z" shows just
                // "Z".
                if (!remark.isEmpty()) {
                    // 多行备注在好友列表里只显示首行
                    String first = remark.split("\n")[0];
                    if (first.length() > 24) first = first.substring(0, 24) + "…";
                    disp = first + (first.equals(nickname) ? "" : "（" + nickname + "）");
                } else {
                    disp = nickname;
                }
                TextView name = Ui.text(MainActivity.this, disp, 16f, Ui.TEXT);
                name.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openFriendInfo(fid, f); }
                });
                colInfo.addView(name);
                colInfo.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openFriendInfo(fid, f); }
                });
                colInfo.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) { editRemark(fid); return true; }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) { editRemark(fid); return true; }
                });
                boolean online = Json.bool(f.get("online")) && !offlineWarned; // 本机离线，对方在线态没有参考意义
                long seen = Json.num(f.get("last_seen"));
                String presence = online ? "在线" : (seen > 0 ? "最后上线 " + Ui.lastSeen(seen) : "");
                boolean official = Json.bool(f.get("official"));
                // Builds the ID line with optional presence in front. For example, an online
                // friend with username "abc" shows "在线 · ID abc", and a friend with no presence or
                // last_seen shows "ID abc".
                String idLine = (presence.isEmpty() ? "" : presence + " · ") + "ID " + Json.str(f.get("username"));
                // Official friends get gold text whatever their presence. Other friends are green
                // when online and grey otherwise.
                TextView id = Ui.text(MainActivity.this, Ui.officialText(MainActivity.this, idLine, official, official), 12f, official ? Ui.GOLD : (online ? Ui.GREEN : Ui.SUB));
                id.setPadding(0, Ui.dp(MainActivity.this, 3f), 0, 0);
                id.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openFriendInfo(fid, f); }
                });
                colInfo.addView(id);
                return row;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                Object it = rows.get(pos);
                if ("new_friends".equals(it)) {
                    startActivity(new Intent(MainActivity.this, RequestsActivity.class));
                } else if ("new_group".equals(it)) {
                    startActivity(new Intent(MainActivity.this, GroupNewActivity.class));
                } else if (it instanceof Map) {
                    // Tapping a friend asks the server for the direct conversation id and opens
                    // it. A failed request shows the server message as a toast.
                    final long fid = Json.num(Json.obj(it).get("id"));
                    async(new Work<Long>() {
                        public Long run() throws Exception { return Api.openDirect(Session.token, fid); }
                    }, new Done<Long>() {
                        public void ok(Long convId) { openChat(convId); }
                        public void fail(String msg) { Ui.toast(MainActivity.this, msg); }
                    });
                }
            }
        });
        col.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));
        return col;
    }

    // ---- 发现 ----

    private View buildDiscover() {
        // Builds the moments page. A "发表" button opens a composer that reloads the feed when it
        // finishes, and the first visit starts a fetch.
        LinearLayout col = Ui.column(this);
        TextView plus = Ui.text(this, "发表", 16f, Ui.TEXT);
        plus.setGravity(Gravity.CENTER);
        plus.setPadding(Ui.dp(this, 12f), 0, Ui.dp(this, 12f), 0);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Creates a new composer on each tap and keeps it in the field. onActivityResult
                // forwards results to the most recent one.
                composer = new MomentComposer(MainActivity.this, new Runnable() {
                    public void run() { reloadMoments(); }
                });
                composer.show();
            }
        });
        col.addView(Ui.toolbar(this, "朋友圈", false, null, plus));

        View feed = MomentsFeed.create(this, moments, new MomentsFeed.LikeHandler() {
            public void onLike(long id) { likeMoment(id); }
        });
        col.addView(feed, new LinearLayout.LayoutParams(-1, 0, 1));

        // Fetches only when nothing has loaded yet and no request is in flight. A tab switch that
        // rebuilds this page therefore reuses the moments already loaded.
        if (!momentsLoaded && !momentsLoading) loadMoments();
        return col;
    }

    /**
     * Fetches moments and replaces the list. The page re-renders only if the user is still on the
     * moments tab, so other tabs are not disturbed.
     */
    private void loadMoments() {
        momentsLoading = true;
        async(new Work<List<Object>>() {
            public List<Object> run() throws Exception {
                return Api.moments(Session.token);
            }
        }, new Done<List<Object>>() {
            public void ok(List<Object> r) {
                moments.clear();
                moments.addAll(r);
                momentsLoaded = true;
                momentsLoading = false;
                if (tab == 2) renderTab();
            }
            // On failure momentsLoaded stays false, so the next build of the moments page tries
            // again.
            public void fail(String msg) {
                momentsLoading = false;
                Ui.toast(MainActivity.this, msg);
            }
        });
    }

    /** 重新拉取朋友圈 */
    private void reloadMoments() {
        // Clearing momentsLoaded makes the next render of the moments page treat the data as not
        // loaded, in addition to the fetch started here.
        momentsLoaded = false;
        loadMoments();
    }

    private void likeMoment(final long id) {
        async(new Work<String>() {
            public String run() throws Exception { Api.likeMoment(Session.token, id); return ""; }
        }, new Done<String>() {
            // After a successful like the whole feed is fetched again, rather than the one entry
            // being changed locally.
            public void ok(String r) { reloadMoments(); }
            public void fail(String msg) { Ui.toast(MainActivity.this, msg); }
        });
    }

    // ---- 我 ----

    private View buildMe() {
        // Builds the personal page: a compact profile row with a gear, an ad box that takes the
        // remaining height, and a two-button settings bar at the bottom.
        LinearLayout col = Ui.column(this);
        TextView gear = Ui.text(this, "⚙", 20f, Ui.TEXT);
        gear.setGravity(Gravity.CENTER);
        gear.setPadding(Ui.dp(this, 12f), Ui.dp(this, 6f), Ui.dp(this, 14f), Ui.dp(this, 6f));
        gear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showMeMenu(); }
        });

        // 个人头像+昵称（紧凑一条）
        LinearLayout profile = Ui.row(this);
        profile.setBackgroundColor(Ui.BG);
        profile.setPadding(Ui.dp(this, 14f), Ui.dp(this, 6f), Ui.dp(this, 8f), Ui.dp(this, 6f));
        // The avatar comes from Session.nickname and Session.uid, which on() updates when a "user"
        // event for this account arrives.
        profile.addView(Ui.userAvatar(this, Session.nickname, Session.uid, 36), Ui.lp(Ui.dp(this, 36f), Ui.dp(this, 36f)));
        LinearLayout info = Ui.column(this);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -2, 1);
        pp.leftMargin = Ui.dp(this, 10f);
        TextView nn = Ui.text(this, Session.nickname, 17f, Ui.TEXT);
        nn.setTypeface(Typeface.DEFAULT_BOLD);
        nn.setSingleLine(true); nn.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(nn);
        // The ID line turns gold for official accounts and grey otherwise.
        TextView id = Ui.text(this, Ui.officialText(this, "ID " + Session.username, Session.official, true), 12f, Session.official ? Ui.GOLD : 0xFFB2B2B2);
        id.setSingleLine(true); id.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(id);
        profile.addView(info, pp);
        profile.addView(gear, new LinearLayout.LayoutParams(-2, -1));
        profile.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(MainActivity.this, ProfileActivity.class)); }
        });
        col.addView(profile, new LinearLayout.LayoutParams(-1, Ui.dp(this, 58f)));

        // 广告位：有缓存时先直接渲染
        adsBox = Ui.column(this);
        // adsBox is replaced on every build of this page. renderAds and loadAds always write into
        // the most recently built box.
        adsBox.setBackgroundColor(Ui.CARD);
        adsBox.setPadding(Ui.dp(this, 8f), Ui.dp(this, 8f), Ui.dp(this, 8f), Ui.dp(this, 8f));
        // Weight 1 with zero height lets the ad box fill the space between the profile row and the
        // bottom settings bar.
        col.addView(adsBox, new LinearLayout.LayoutParams(-1, 0, 1));
        if (adsCache != null) renderAds(adsCache);

        // 底部两格：「设置App」和「个性设置」
        col.addView(settingBar());
        return col;
    }

    /** 我页底栏：左格设置App，右格个性设置。 */
    private View settingBar() {
        // Builds a row of two equal-width rounded buttons: the left opens the app settings menu
        // and the right opens the personal menu.
        LinearLayout bar = Ui.column(this);
        bar.setPadding(Ui.dp(this, 10f), 0, Ui.dp(this, 10f), Ui.dp(this, 8f));
        LinearLayout holder = Ui.row(this);
        TextView leftTv = Ui.text(this, "设置App", 14f, Ui.TEXT);
        leftTv.setGravity(Gravity.CENTER);
        leftTv.setSingleLine(true);
        leftTv.setBackground(Ui.round(Ui.CARD, 8f, this));
        leftTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showSettingMenu(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40f), 1);
        lp.rightMargin = Ui.dp(this, 5f);
        holder.addView(leftTv, lp);

        TextView rightTv = Ui.text(this, "个性设置", 14f, Ui.TEXT);
        rightTv.setGravity(Gravity.CENTER);
        rightTv.setSingleLine(true);
        rightTv.setBackground(Ui.round(Ui.CARD, 8f, this));
        rightTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showPersonalMenu(); }
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, Ui.dp(this, 40f), 1);
        rp.leftMargin = Ui.dp(this, 5f);
        holder.addView(rightTv, rp);
        bar.addView(holder);
        return bar;
    }

    /** App 设置菜单：通知 / 角标 / 后台保活 / 多设备 / 屏蔽名单 / 工作模式 / 在线升级 */
    private void showSettingMenu() {
        // The labels show the current multi-device and work mode state, worked out each time the
        // menu opens. Item indices 0 to 6 map to the handlers below in order.
        String[] items = {"消息提醒", "桌面角标", "后台保活", "多设备登录（" + (Session.multiDevice ? "已允许" : "仅本机") + "）", "屏蔽名单", "工作模式（" + (WorkMode.isEnabled(this) ? "已开启" : "已关闭") + "）", "在线升级"};
        new AlertDialog.Builder(this)
                .setTitle("设置App")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The final else catches index 6, the update check.
                        if (w == 0) showNotificationHelp();
                        else if (w == 1) showBadgeHelp();
                        else if (w == 2) showKeepAliveHelp();
                        else if (w == 3) toggleMultiDevice();
                        else if (w == 4) showBlockList();
                        else if (w == 5) toggleWorkMode();
                        else checkUpdate();
                    }
                })
                .show();
    }

    /** 屏蔽名单：列出已屏蔽的人，点一条即取消屏蔽 */
    private void showBlockList() {
        // Fetches the blocked users and lists them. Tapping an entry unblocks that user. An empty
        // result shows a toast instead of an empty dialog.
        async(new Work<List<Object>>() {
            public List<Object> run() throws Exception { return Api.blocks(Session.token); }
        }, new Done<List<Object>>() {
            public void ok(final List<Object> list) {
                if (list.isEmpty()) { Ui.toast(MainActivity.this, "还没有屏蔽任何人"); return; }
                // ids is filled in the same order as items, so the tapped index w picks the
                // matching user id.
                final List<Long> ids = new ArrayList<Long>();
                String[] items = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> u = Json.obj(list.get(i));
                    ids.add(Json.num(u.get("id")));
                    items[i] = Json.str(u.get("nickname")) + "（ID " + Json.str(u.get("username")) + "）· 取消屏蔽";
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("屏蔽名单")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { unblock(ids.get(w)); }
                        })
                        .setNegativeButton("关闭", null)
                        .show();
            }
            public void fail(String m) { Ui.toast(MainActivity.this, m); }
        });
    }

    private void unblock(final long uid) {
        async(new Work<String>() {
            public String run() throws Exception { Api.unblock(Session.token, uid); return ""; }
        }, new Done<String>() {
            // On success the id is removed from the local Session.blocked collection before
            // Session.refreshBlocks runs.
            public void ok(String s) { Session.blocked.remove(uid); Session.refreshBlocks(); Ui.toast(MainActivity.this, "已取消屏蔽"); }
            public void fail(String m) { Ui.toast(MainActivity.this, m); }
        });
    }

    /** 多设备登录开关：开启直接生效，关闭前先确认 */
    private void toggleMultiDevice() {
        // Switching on takes effect at once. Switching off first asks for confirmation, because it
        // makes other devices get signed out on a new login.
        if (!Session.multiDevice) { setMultiDevice(true); return; }
        new AlertDialog.Builder(this)
                .setTitle("多设备登录")
                .setMessage("关闭后，新设备登录会把当前设备挤下线，同一时间只保留最新登录的一台。\n\n确定关闭？")
                .setPositiveButton("关闭多设备", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { setMultiDevice(false); }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Sends the new setting and applies the server's reply. Session.multiSwitching is true for the
     * whole request, and after switching off it stays true for three more seconds while the
     * connection is rebuilt.
     */
    private void setMultiDevice(final boolean on) {
        Session.multiSwitching = true; // 标记切换进行中
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                return Api.setMultiDevice(Session.token, on);
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> r) {
                String tk = Json.str(r.get("token"));
                // Only a non-empty token from the server replaces the current one. An empty value
                // keeps the existing token.
                if (!tk.isEmpty()) Session.token = tk;
                // The stored flag comes from the server's reply rather than from the requested
                // value, so the local state follows what the server reports.
                Session.multiDevice = Json.bool(r.get("multi_device"));
                Session.save(MainActivity.this);
                if (!on) {
                    // 断开后用新 token 重新连接
                    Session.disconnect();
                    Session.connect();
                    // 3 秒后清除切换标记，仍未连上则再连一次
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            Session.multiSwitching = false;
                            if (Session.loggedIn() && !Session.connected()) Session.connect();
                        }
                    }, 3000);
                } else {
                    // Switching on needs no reconnect, so the flag is cleared at once.
                    Session.multiSwitching = false;
                }
                Ui.toast(MainActivity.this, on ? "已允许多设备登录" : "已关闭多设备登录，仅保留当前设备");
                renderTab();
            }
            public void fail(String m) {
                // The flag is cleared on failure too, so a failed request does not leave the
                // session marked as switching.
                Session.multiSwitching = false;
                Ui.toast(MainActivity.this, m);
            }
        });
    }

    /**
     * Offers profile editing, ad preferences, password change and logout. Logout clears the
     * session and the static ad cache before moving to the login screen.
     */
    private void showPersonalMenu() {
        String[] items = {"编辑头像和昵称", "个性", "修改密码", "退出登录"};
        new AlertDialog.Builder(this)
                .setTitle("个性设置")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (w == 0) startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                        else if (w == 1) showPrefs();
                        else if (w == 2) startActivity(new Intent(MainActivity.this, PasswordActivity.class));
                        else {
                            // Session.clear runs before LoginActivity starts, and finish() removes
                            // this screen so Back cannot return to it.
                            Session.clear(MainActivity.this);
                            adsCache = null; // 账号切换重来，别让上一个人的广告先亮出来
                            adsCacheAt = 0;
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                })
                .show();
    }

    /** 返回结果先交给朋友圈编辑器处理 */
    @Override
    protected void onActivityResult(int rc, int res, Intent data) {
        // The composer gets the first chance at the result. When it returns true, the result is
        // treated as handled and the default handling is skipped.
        if (composer != null && composer.onActivityResult(rc, res, data)) return;
        super.onActivityResult(rc, res, data);
    }

    // 会话相关事件到达时刷新列表
    @Override
    public void on(String type, Map<String, Object> f) {
        // Message, read, recall, new conversation, friend added and outbox events all change what
        // the conversations list shows, so each runs a full refresh.
        if ("msg".equals(type) || "read".equals(type) || "recall".equals(type)
                || "conv_new".equals(type) || "friend_added".equals(type) || "outbox_sent".equals(type)) {
            refresh();
        } else if ("friend_request".equals(type) || "presence".equals(type)) {
            // 好友申请 / 在线状态：刷新通讯录和角标
            refresh();
        } else if ("user".equals(type)) {
            // 本人资料变更：更新本地保存的昵称和头像
            Map<String, Object> pu = Json.obj(f.get("user"));
            // Only the user's own profile updates change the Session fields. Other users' changes
            // still reach the lists through the refresh below.
            if (pu != null && Json.num(pu.get("id")) == Session.uid) {
                Session.nickname = Json.str(pu.get("nickname"));
                Session.avatar = Json.str(pu.get("avatar"));
                Session.save(this);
            }
            refresh();
            // The personal page shows Session.nickname, so it is rebuilt when it is the current
            // tab, and its ads are reloaded too.
            if (tab == 3) { renderTab(); loadAds(); }
        }
    }

    /** 我页拉广告：有缓存先渲染，缓存 60 秒内不重复请求。 */
    private void loadAds() {
        // Returns early until the personal page has been built at least once, because there is no
        // box to render into.
        if (adsBox == null) return;
        if (adsCache != null) {
            renderAds(adsCache);
            // The cache is always shown first. For example, a cache 30 s old returns here without
            // a request, while a cache 90 s old stays visible while a new fetch runs.
            if (System.currentTimeMillis() - adsCacheAt < 60000) return; // 60 秒内不重复请求
        }
        async(new Work<List<Object>>() {
            public List<Object> run() throws Exception { return Api.ads(Session.token); }
        }, new Done<List<Object>>() {
            public void ok(List<Object> list) {
                // Saves the list and its time into the static cache before rendering, so later
                // instances within 60 s can reuse it.
                adsCache = list;
                adsCacheAt = System.currentTimeMillis();
                renderAds(list);
            }
            public void fail(String msg) {
                // The box is hidden on failure only when there is no cache. A failed refresh keeps
                // the ads already shown.
                if (adsCache == null && adsBox != null) adsBox.setVisibility(View.GONE);
            }
        });
    }

    /** 广告位：第 5 条作为文字横幅单独占一行，前 4 条按上下两行、每行最多 2 个排布。 */
    private void renderAds(List<Object> list) {
        // Rebuilds the ad box from scratch. An empty or null list hides the box altogether.
        LinearLayout box = adsBox;
        if (box == null) return;
        box.removeAllViews();
        if (list == null || list.isEmpty()) { box.setVisibility(View.GONE); return; }
        box.setVisibility(View.VISIBLE);
        // 第 5 条：启用且有内容时显示为文字横幅
        if (list.size() > 4) {
            Map<String, Object> ad = Json.obj(list.get(4));
            // Boolean.TRUE.equals requires a real Boolean true, so a missing or non-boolean
            // "enabled" value drops the banner.
            if (Boolean.TRUE.equals(ad.get("enabled"))
                    && (!Json.str(ad.get("title")).isEmpty() || !Json.str(ad.get("content")).isEmpty()
                        || !Json.str(ad.get("image")).isEmpty())) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Ui.dp(this, 76f));
                p.setMargins(Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f));
                // The banner is added before the grid rows, so it sits above them at a fixed 76dp
                // height.
                box.addView(textBanner(ad), p);
            }
        }
        // 前 4 条：上下两行格子
        LinearLayout top = Ui.row(this);
        LinearLayout bot = Ui.row(this);
        int added = 0;
        // Takes list entries in order until four cards are placed, including entries whether or
        // not they are enabled. For example, 3 entries give 2 cards on top and 1 below, and 6
        // entries give a 2+2 grid plus the banner from index 4, while index 5 is not shown.
        for (Object o : list) {
            if (added >= 4) break;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
            p.rightMargin = Ui.dp(this, 4f);
            p.bottomMargin = Ui.dp(this, 4f);
            View v = adFrame(Json.obj(o));
            if (added < 2) top.addView(v, p);
            else bot.addView(v, p);
            added++;
        }
        // Empty rows are not added. The rows that are added share the box's height equally through
        // weight 1.
        if (top.getChildCount() > 0) box.addView(top, new LinearLayout.LayoutParams(-1, 0, 1));
        if (bot.getChildCount() > 0) box.addView(bot, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** 文字横幅：可选左图 + 标题 + 右侧"查看"，圆角描边卡片样式。
        点它进详情页 AdDetailActivity。 */
    private View textBanner(final Map<String, Object> ad) {
        // Builds a rounded, outlined card with an optional image, a one-line bold title and a "查看
        // ›" link. The whole card opens the detail screen.
        LinearLayout bar = Ui.row(this);
        bar.setBackground(Ui.roundStroke(0xFFFFFDF6, 10f, 0xFFC9A86A, this));
        bar.setPadding(Ui.dp(this, 14f), Ui.dp(this, 10f), Ui.dp(this, 14f), Ui.dp(this, 10f));
        bar.setElevation(Ui.dp(this, 2f));
        // 有图时左侧显示 52dp 方图
        final String img = Json.str(ad.get("image"));
        int iconPx = Ui.dp(this, 52f);
        if (!img.isEmpty()) {
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setBackground(Ui.round(0xFFF2F2F2, 6f, this));
            // The image is requested at the same 52dp pixel size as the square it fills.
            ImageLoader.load(icon, img, iconPx);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(iconPx, iconPx);
            ip.rightMargin = Ui.dp(this, 10f);
            bar.addView(icon, ip);
        }

        String title = Json.str(ad.get("title"));
        // An empty title shows "查看详情", so the banner always has text.
        TextView tv = Ui.text(this, title.isEmpty() ? "查看详情" : title, 17f, Ui.TEXT);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(tv, new LinearLayout.LayoutParams(0, -2, 1));

        TextView go = Ui.text(this, "查看 ›", 13f, Ui.GREEN);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
        gp.leftMargin = Ui.dp(this, 8f);
        bar.addView(go, gp);

        bar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Passes the raw ad fields as extras. The detail screen gets the URL too, even
                // though the card itself does not open it.
                Intent in = new Intent(MainActivity.this, AdDetailActivity.class);
                in.putExtra("title", Json.str(ad.get("title")));
                in.putExtra("image", Json.str(ad.get("image")));
                in.putExtra("content", Json.str(ad.get("content")));
                in.putExtra("url", Json.str(ad.get("url")));
                startActivity(in);
            }
        });
        return bar;
    }

    /** 单个广告卡：白底描边外框，有图铺图，无图显示标题+摘要。点它：有正文进详情，无正文直接跳外链。 */
    private View adFrame(final Map<String, Object> ad) {
        // Builds one grid card. An image fills the card; without an image, a title and summary are
        // shown. A card with neither is an empty grey frame.
        final String clickUrl = Json.str(ad.get("url"));
        final String clickBody = Json.str(ad.get("content"));
        // Only cards explicitly enabled and carrying a body or a URL get a click handler. Other
        // cards are still drawn but do nothing when tapped.
        final boolean clickable = Boolean.TRUE.equals(ad.get("enabled"))
                && (!clickBody.isEmpty() || !clickUrl.isEmpty());
        final String img = Json.str(ad.get("image"));

        FrameLayout box = new FrameLayout(this);
        // 白底+描边的外框
        box.setBackground(Ui.roundStroke(Ui.CARD, 10f, 0xFFC9A86A, this));
        box.setPadding(Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f));
        box.setElevation(Ui.dp(this, 2f));

        // 内层：浅灰底，按圆角裁剪
        FrameLayout inner = new FrameLayout(this);
        inner.setBackground(Ui.round(0xFFF2F2F2, 6f, this));
        // Clipping the inner frame to its rounded background keeps images inside the rounded
        // corners. A failure to set clipping is ignored.
        try { inner.setClipToOutline(true); } catch (Throwable ignore) {}

        if (!img.isEmpty()) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 有图时只显示图片
            inner.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            // Passes half the screen width in pixels as the loader's size, because each grid card
            // is about half the width.
            int w = getResources().getDisplayMetrics().widthPixels / 2;
            ImageLoader.load(iv, img, w);
        } else if (!clickBody.isEmpty() || !Json.str(ad.get("title")).isEmpty()) {
            // 无图时才显示标题+摘要
            LinearLayout box2 = Ui.column(this);
            box2.setGravity(Gravity.CENTER_VERTICAL);
            box2.setPadding(Ui.dp(this, 12f), Ui.dp(this, 8f), Ui.dp(this, 12f), Ui.dp(this, 8f));
            String adTitle = Json.str(ad.get("title"));
            TextView tv = Ui.text(this, adTitle.isEmpty() ? "广告" : adTitle, 16f, Ui.TEXT);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            box2.addView(tv);
            if (!clickBody.isEmpty()) {
                // Summaries longer than 60 characters are cut. For example, 75 characters become
                // the first 60 plus "…", and the text view allows at most two lines.
                String sub = clickBody.length() > 60 ? clickBody.substring(0, 60) + "…" : clickBody;
                TextView st = Ui.text(this, sub, 12f, 0xFFB2B2B2);
                st.setMaxLines(2);
                st.setEllipsize(TextUtils.TruncateAt.END);
                box2.addView(st);
            }
            inner.addView(box2, new FrameLayout.LayoutParams(-1, -1));
        }
        box.addView(inner, new FrameLayout.LayoutParams(-1, -1));

        if (clickable) {
            box.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A body takes precedence, so the in-app detail screen opens. Only cards with
                    // no body but a URL go straight to the web view.
                    if (!clickBody.isEmpty()) {
                        Intent detail = new Intent(MainActivity.this, AdDetailActivity.class);
                        detail.putExtra("title", Json.str(ad.get("title")));
                        detail.putExtra("image", Json.str(ad.get("image")));
                        detail.putExtra("content", clickBody);
                        detail.putExtra("url", clickUrl);
                        startActivity(detail);
                        return;
                    }
                    Intent in = new Intent(MainActivity.this, WebViewActivity.class);
                    in.putExtra("url", clickUrl);
                    in.putExtra("title", Json.str(ad.get("title")));
                    startActivity(in);
                }
            });
        }
        return box;
    }

    /**
     * Offers the same four actions as showPersonalMenu, under a different title, and is opened
     * from the gear on the profile row.
     */
    private void showMeMenu() {
        String[] items = {"编辑头像和昵称", "个性", "修改密码", "退出登录"};
        new AlertDialog.Builder(this)
                .setTitle("设置")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (w == 0) startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                        else if (w == 1) showPrefs();
                        else if (w == 2) startActivity(new Intent(MainActivity.this, PasswordActivity.class));
                        else {
                            Session.clear(MainActivity.this);
                            adsCache = null;
                            adsCacheAt = 0;
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                })
                .show();
    }

    /** 个人偏好：关闭自己的广告（管理员强制开启时本人开关无效） */
    private void showPrefs() {
        // Reads the user's ad preference and shows it as a switch. When forced is set, the message
        // says the personal choice has no effect.
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception { return Api.adPref(Session.token); }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> r) {
                // Both flags come back as numbers, and any positive value counts as set.
                boolean off = Json.num(r.get("ads_off")) > 0;
                boolean forced = Json.num(r.get("forced")) > 0;
                final Switch sw = new Switch(MainActivity.this);
                sw.setText("关闭广告");
                sw.setChecked(off);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("个性")
                        .setMessage(forced ? "管理员已强制开启所有人的广告，个人设置暂时无效。"
                                : "关闭后，「我」页不再展示广告。")
                        .setView(sw)
                        .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                            // Saving sends the switch's state at the moment of the tap.
                            public void onClick(DialogInterface d, int w) { saveAdPref(sw.isChecked()); }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
            public void fail(String msg) { Ui.toast(MainActivity.this, msg); }
        });
    }

    /**
     * Saves the preference, then drops the static ad cache so the next loadAds fetches again
     * instead of showing the old ads.
     */
    private void saveAdPref(final boolean off) {
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception { return Api.setAdPref(Session.token, off); }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> r) {
                Ui.toast(MainActivity.this, off ? "已关闭广告" : "已开启广告");
                adsCache = null;
                adsCacheAt = 0;
                // When the personal page is visible it is rebuilt and refetched at once, so the
                // change shows without a tab switch.
                if (tab == 3) { renderTab(); loadAds(); }
            }
            public void fail(String msg) { Ui.toast(MainActivity.this, msg); }
        });
    }

    /** 在线检查更新：问服务器，版本更高才询问，确认后下载安装 */
    private void checkUpdate() {
        // Asks the server for the latest version and compares version codes. A dialog appears only
        // when the remote code is strictly higher.
        Ui.toast(this, "正在检查更新…");
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception { return Updater.fetchLatest(); }
        }, new Done<Map<String, Object>>() {
            public void ok(final Map<String, Object> r) {
                int remote = (int) Json.num(r.get("version_code"));
                int local = Updater.versionCode(MainActivity.this);
                String name = Json.str(r.get("version_name"));
                String localName = Updater.versionName(MainActivity.this);
                // An equal or lower code counts as up to date. The server's version goes into the
                // toast only when its code is positive; for example, remote 0 shows just the local
                // name and code.
                if (remote <= local) {
                    Ui.toast(MainActivity.this, "已是最新 v" + localName + " (" + local + ")"
                            + (remote > 0 ? "，服务器 " + name + " (" + remote + ")" : ""));
                    return;
                }
                // Uses the remote version name in the title, or the numeric code when no name was
                // sent.
                String display = name.isEmpty() ? String.valueOf(remote) : name;
                String notes = Json.str(r.get("notes"));
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("发现新版本 v" + display)
                        .setMessage(notes.isEmpty() ? "是否立即更新？" : notes)
                        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // Passes the URL and size from this reply. downloadAndInstall may
                                // replace them with values from a fresh fetch.
                                downloadAndInstall(Json.str(r.get("url")), (int) Json.num(r.get("size")));
                            }
                        })
                        .setNegativeButton("以后再说", null)
                        .show();
            }
            public void fail(String msg) { Ui.toast(MainActivity.this, "检查更新失败：" + msg); }
        });
    }

    /** 下载并安装：已是最新或服务器安装包还没更新时提示失败。 */
    private void downloadAndInstall(final String url, final int size) {
        // Installing needs the unknown-sources permission. Without it, the user is sent to that
        // setting and nothing is downloaded.
        if (!Updater.canInstall(this)) {
            Ui.toast(this, "请先允许「安装未知来源应用」");
            Updater.openInstallPermission(this);
            return;
        }
        Ui.toast(this, "正在获取最新版本…");
        async(new Work<File>() {
            public File run() throws Exception {
                // 下载前再确认一次服务器版本
                Map<String, Object> latest = Updater.fetchLatest();
                // Checks the server version again right before downloading. If it is no longer
                // newer, the exception ends up in fail and reads "下载失败：已是最新版本".
                if ((int) Json.num(latest.get("version_code")) <= Updater.versionCode(MainActivity.this))
                    throw new Exception("已是最新版本");
                String newUrl = Json.str(latest.get("url"));
                int newSize = (int) Json.num(latest.get("size"));
                // The fresh URL and size are preferred, and the values passed in are used only
                // when the fresh ones are empty or not positive.
                File f = Updater.download(MainActivity.this,
                        (newUrl != null && !newUrl.isEmpty()) ? newUrl : url,
                        newSize > 0 ? newSize : size);
                // 核对下载包里的版本号
                int vc = Updater.archiveVersionCode(MainActivity.this, f);
                String vn = Updater.archiveVersionName(MainActivity.this, f);
                // Checks the version inside the downloaded package. For example, local 12 and
                // archive 12 raise the "not updated yet" error. An archive code of 0 or less skips
                // this check.
                if (vc > 0 && vc <= Updater.versionCode(MainActivity.this)) {
                    throw new Exception("服务器安装包还没更新（v" + vn + " / " + vc + "），请稍后再试");
                }
                return f;
            }
        }, new Done<File>() {
            // Installation starts only after both version checks pass. Any exception from the Work
            // reaches fail as a toast.
            public void ok(File f) { Updater.install(MainActivity.this, f); }
            public void fail(String msg) {
                Ui.toast(MainActivity.this, "下载失败：" + msg);
            }
        });
    }
}
