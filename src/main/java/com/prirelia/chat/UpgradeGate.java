/*
 * Forces an app upgrade by fetching the latest release description on a background thread and,
 * when its version_code is above the installed one, covering a live activity with a full-screen
 * dialog that cannot be cancelled. check is the throttled automatic path and checkNow the
 * user-requested one; both return results to the UI thread and end in show. The dialog either
 * downloads, verifies and installs the package in-app or opens an external page. Static volatile
 * fields shared by every call hold the current page, the resumed activity reported by onResumed
 * and onStopped, and the throttling flags.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

public final class UpgradeGate {
    private static final String OFFICIAL_URL = "https://download.example/install.html";
    /**
     * After an up-to-date result, check returns early for 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long RECHECK_MS = 30L * 60L * 1000L;
    /**
     * After a failed fetch, check waits this long before trying again.
     */
    private static final long RETRY_MS = 15_000L;

    /**
     * Pairs the blocking dialog with the activity that shows it. canceled is set on dismissal and
     * read by background threads and callbacks, so work that outlives the page stops touching its
     * views.
     */
    private static final class Page {
        final Dialog dialog;
        final WeakReference<Activity> owner;
        volatile boolean canceled;
        Page(Dialog dialog, Activity owner) {
            this.dialog = dialog;
            this.owner = new WeakReference<Activity>(owner);
        }
    }

    /**
     * Held weakly; page() returns null once the page is collected or cleared.
     */
    private static volatile WeakReference<Page> pageRef;
    private static volatile WeakReference<Activity> topRef;
    /**
     * Time of the last "no upgrade needed" result; zero means none yet, which disables the recheck
     * window.
     */
    private static volatile long lastOkAt;
    private static volatile long lastAttemptAt;
    /**
     * checking marks a fetch in flight, and pending records a check that arrived meanwhile so it
     * can be replayed once.
     */
    private static volatile boolean checking;
    private static volatile boolean pending;
    /**
     * failed and lastAttemptAt together drive the retry backoff.
     */
    private static volatile boolean failed;
    /**
     * Shared across pages, so only one download runs at a time even if a page is rebuilt.
     */
    private static volatile boolean downloading;

    private UpgradeGate() {}

    private static Page page() {
        WeakReference<Page> ref = pageRef;
        return ref == null ? null : ref.get();
    }

    private static void setPage(Page page) {
        pageRef = page == null ? null : new WeakReference<Page>(page);
    }

    /**
     * Clears the reference only if it still points at this page, so the dismissal of an older
     * dialog cannot drop a newer one registered by show.
     */
    private static void clearPageIf(Page page) {
        WeakReference<Page> ref = pageRef;
        if (ref != null && ref.get() == page) pageRef = null;
    }

    private static boolean alive(Activity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    private static boolean supported(Activity a) {
        return alive(a) && "com.prirelia.chat".equals(a.getPackageName());
    }

    static void onResumed(Activity a) {
        topRef = new WeakReference<Activity>(a);
    }

    /**
     * Clears only when the stopping activity is the one recorded, because the next activity can
     * resume before the previous one stops.
     */
    static void onStopped(Activity a) {
        WeakReference<Activity> ref = topRef;
        if (ref != null && ref.get() == a) topRef = null;
    }

    /**
     * Prefers the recorded resumed activity, except a CallActivity, so the page never lands over a
     * call; otherwise uses the fallback if it is alive, else null.
     */
    private static Activity target(Activity fallback) {
        WeakReference<Activity> ref = topRef;
        Activity top = ref == null ? null : ref.get();
        if (top != null && alive(top) && !(top instanceof CallActivity)) return top;
        return alive(fallback) ? fallback : null;
    }

    public static void check(final Activity a) {
        if (!supported(a)) return;
        Page existing = page();
        if (existing != null) {
            Activity owner = existing.owner.get();
            // A page whose owner is gone or whose dialog no longer shows is torn down so it cannot
            // block a new one.
            if (owner == null || !alive(owner) || !existing.dialog.isShowing()) dismissPage();
        }
        long now = System.currentTimeMillis();
        if (lastOkAt > 0 && now - lastOkAt < RECHECK_MS) return;
        existing = page();
        // A page already showing on this same activity ends the call; a page on another activity
        // does not.
        if (existing != null && existing.dialog.isShowing() && existing.owner.get() == a) return;
        // Concurrent requests are coalesced into one replay rather than starting a second fetch.
        if (checking) {
            pending = true;
            return;
        }
        // Example: a failure at time T blocks checks until T + 15,000 ms.
        if (failed && now - lastAttemptAt < RETRY_MS) return;
        checking = true;
        lastAttemptAt = now;
        new Thread(new Runnable() {
            @Override public void run() {
                Map<String, Object> fetched;
                try {
                    // Any exception becomes null and is counted as a failure below.
                    fetched = Updater.fetchLatest();
                } catch (Exception ignored) {
                    fetched = null;
                }
                final Map<String, Object> info = fetched;
                // Posted through a's queue even if a has finished since; target() then picks where
                // to show.
                a.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Flags are reset first so the recursive check below is not swallowed as
                        // another pending request.
                        checking = false;
                        boolean again = pending;
                        pending = false;
                        if (info != null) {
                            failed = false;
                            int code = (int) Json.num(info.get("version_code"));
                            // A missing or zero version_code records neither success nor failure,
                            // so the next check fetches again.
                            if (code > 0) {
                                Activity target = target(a);
                                // With no live activity the result counts as queued; the replay
                                // below still runs only if target finds one.
                                if (target == null) {
                                    again = true;
                                } else if (code > Updater.versionCode(target)) {
                                    show(target, info);
                                } else {
                                    lastOkAt = System.currentTimeMillis();
                                }
                            }
                        } else {
                            failed = true;
                        }
                        if (again) {
                            Activity target = target(a);
                            if (target != null) check(target);
                        }
                    }
                });
            }
        }, "update-check").start();
    }

    /**
     * Ignores the recheck window, backoff and in-flight flags, and reports the outcome by toast,
     * including the exception message on failure.
     */
    public static void checkNow(final Activity a) {
        if (!supported(a)) return;
        Ui.toast(a, "正在检查更新…");
        new Thread(new Runnable() {
            @Override public void run() {
                Map<String, Object> fetched;
                String message;
                try {
                    fetched = Updater.fetchLatest();
                    message = null;
                } catch (Exception e) {
                    fetched = null;
                    message = e.getMessage();
                }
                final Map<String, Object> info = fetched;
                final String error = message;
                a.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!alive(a)) return;
                        if (info == null) {
                            Ui.toast(a, "检查更新失败：" + (error == null ? "网络错误" : error));
                            return;
                        }
                        int code = (int) Json.num(info.get("version_code"));
                        int now = Updater.versionCode(a);
                        if (code <= now) {
                            // An up-to-date result here also suppresses automatic checks for the
                            // recheck window.
                            lastOkAt = System.currentTimeMillis();
                            Ui.toast(a, "已是最新 v" + Updater.versionName(a) + " (" + now + ")");
                        } else {
                            show(a, info);
                        }
                    }
                });
            }
        }, "update-check-now").start();
    }

    /* ---------- forced blocking page ---------- */

    private static void show(final Activity a, final Map<String, Object> info) {
        // Any existing page is replaced, never stacked.
        if (!supported(a) || info == null) return;
        dismissPage();

        int code = (int) Json.num(info.get("version_code"));
        String name = Json.str(info.get("version_name"));
        // A missing name falls back to the numeric code, e.g. "v120".
        if (name == null || name.isEmpty()) name = String.valueOf(code);
        String notes = Json.str(info.get("notes"));
        // Size in bytes, used only for the label; zero or less omits it.
        int size = (int) Json.num(info.get("size"));

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.WHITE);

        LinearLayout box = Ui.column(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(a, 26), Ui.dp(a, 28), Ui.dp(a, 26), Ui.dp(a, 20));
        scroll.addView(box, new FrameLayout.LayoutParams(-1, -1));

        // Vertically centers short content without pushing long notes off screen.
        box.addView(spacer(a, 1));

        TextView logo = Ui.text(a, "聊", 26, Color.WHITE);
        logo.setGravity(Gravity.CENTER);
        logo.setTypeface(Typeface.DEFAULT_BOLD);
        logo.setBackground(Ui.round(0xFF07c160, 18, a));
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(Ui.dp(a, 76), Ui.dp(a, 76));
        logoLp.bottomMargin = Ui.dp(a, 16);
        box.addView(logo, logoLp);

        TextView title = Ui.text(a, "发现新版本", 22, 0xFF191919);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView sub = Ui.text(a, "v" + name + (size > 0 ? " · " + fmtSize(size) : ""), 14, 0xFF888888);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = Ui.dp(a, 6);
        box.addView(sub, subLp);

        TextView notesView = Ui.text(a, notes == null || notes.isEmpty() ? "微聊有新版本了，升级后体验更好。" : notes, 14, 0xFF888888);
        notesView.setGravity(Gravity.CENTER);
        notesView.setLineSpacing(Ui.dp(a, 5), 1f);
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(-1, -2);
        nLp.topMargin = Ui.dp(a, 16);
        box.addView(notesView, nLp);

        TextView warn = Ui.text(a, "旧版本即将停止服务，请先升级再使用。", 13, 0xFFfa5151);
        warn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wLp = new LinearLayout.LayoutParams(-1, -2);
        wLp.topMargin = Ui.dp(a, 14);
        box.addView(warn, wLp);

        final TextView online = Ui.text(a, "立即在线升级", 16, Color.WHITE);
        online.setGravity(Gravity.CENTER);
        online.setTypeface(Typeface.DEFAULT_BOLD);
        online.setBackground(Ui.round(0xFF07c160, 24, a));
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 48));
        pLp.topMargin = Ui.dp(a, 22);
        box.addView(online, pLp);

        TextView official = Ui.text(a, "官网升级", 16, 0xFF06ad56);
        official.setGravity(Gravity.CENTER);
        official.setBackground(Ui.roundStroke(Color.WHITE, 24, 0xFFd9d9d9, a));
        LinearLayout.LayoutParams oLp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 48));
        oLp.topMargin = Ui.dp(a, 10);
        box.addView(official, oLp);

        // The progress bar and status line stay hidden until a download, permission prompt or
        // error needs them.
        final ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 4));
        barLp.topMargin = Ui.dp(a, 16);
        box.addView(bar, barLp);

        final TextView status = Ui.text(a, "", 12, 0xFF888888);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, -2);
        sLp.topMargin = Ui.dp(a, 6);
        box.addView(status, sLp);

        // Pairs with the first spacer; equal weights split the leftover height above and below the
        // content.
        box.addView(spacer(a, 1));

        TextView footer = Ui.text(a, "当前版本 v" + Updater.versionName(a) + " (" + Updater.versionCode(a) + ") · 官方客服 10086", 11, 0xFFb2b2b2);
        footer.setGravity(Gravity.CENTER);
        box.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        // Full-screen theme; with cancelling disabled, neither back nor an outside touch closes
        // it, leaving dismissPage or the owner's teardown.
        Dialog dialog = new Dialog(a, android.R.style.Theme_Light_NoTitleBar);
        dialog.setContentView(scroll);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setLayout(-1, -1);
        }
        final Page page = new Page(dialog, a);
        // Any dismissal, whatever the cause, marks the page cancelled and unregisters it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialogInterface) {
                page.canceled = true;
                clearPageIf(page);
            }
        });
        // show can throw when the activity's window is no longer usable; the page is then never
        // registered.
        try {
            dialog.show();
        } catch (Exception e) {
            clearPageIf(page);
            return;
        }
        if (window != null) window.setLayout(-1, -1);
        // Registered only after a successful show, so page() never returns a dialog that failed to
        // appear.
        setPage(page);

        online.setOnClickListener(new View.OnClickListener() {
            // Listeners capture this page so a stale click after dismissal returns early in
            // startDownload.
            @Override public void onClick(View v) { startDownload(a, page, info, online, bar, status); }
        });
        official.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_URL)));
                } catch (Exception e) {
                    Ui.toast(a, "打不开浏览器，请手动访问 download.example");
                    status.setVisibility(View.VISIBLE);
                    status.setText("浏览器打不开：请在电脑或手机浏览器打开 download.example 下载新版");
                }
            }
        });
    }

    /**
     * Order matters: install permission, then the global download flag, then reuse of a cached
     * package, and only then a fresh download.
     */
    private static void startDownload(final Activity a, final Page page, final Map<String, Object> info,
                                      final TextView online, final ProgressBar bar, final TextView status) {
        if (!alive(a) || page.canceled) return;
        status.setVisibility(View.VISIBLE);
        if (!Updater.canInstall(a)) {
            Ui.toast(a, "请先允许「安装未知来源应用」");
            status.setText("请先在系统设置里允许安装，再回来点「立即在线升级」");
            // The user must come back and tap again after granting permission; nothing resumes on
            // its own.
            Updater.openInstallPermission(a);
            return;
        }
        if (downloading) {
            status.setText("正在下载，请稍候…");
            return;
        }
        final String fallbackSha = Json.str(info.get("sha256"));
        File cached = new File(a.getCacheDir(), "update.apk");
        // A cached package is reused only if it is newer than the installed build, has this
        // package name, and matches the hash when one is given.
        if (cached.isFile()
                && Updater.archiveVersionCode(a, cached) > Updater.versionCode(a)
                && a.getPackageName().equals(Updater.archivePackageName(a, cached))
                && (fallbackSha == null || fallbackSha.isEmpty() || Updater.sha256Matches(cached, fallbackSha))) {
            status.setText("安装包已下载；没弹出安装器就再点一次");
            Updater.install(a, cached);
            return;
        }
        // Any cached file that failed those checks is removed so the new download starts from
        // nothing.
        if (cached.isFile()) cached.delete();

        // Set on the UI thread before the thread starts and cleared in its finally block.
        downloading = true;
        online.setEnabled(false);
        online.setAlpha(0.6f);
        online.setText("正在下载…");
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        status.setText("正在准备下载…");

        final String fallbackUrl = Json.str(info.get("url"));
        final int fallbackSize = (int) Json.num(info.get("size"));
        new Thread(new Runnable() {
            @Override public void run() {
                String url = fallbackUrl;
                int size = fallbackSize;
                String sha = fallbackSha;
                try {
                    // Re-fetches so a newer release's url, size and hash win; any failure silently
                    // keeps the values from the page's info.
                    Map<String, Object> latest = Updater.fetchLatest();
                    if ((int) Json.num(latest.get("version_code")) > Updater.versionCode(a)) {
                        String latestUrl = Json.str(latest.get("url"));
                        if (latestUrl != null && !latestUrl.isEmpty()) {
                            url = latestUrl;
                            int latestSize = (int) Json.num(latest.get("size"));
                            if (latestSize > 0) size = latestSize;
                            String latestSha = Json.str(latest.get("sha256"));
                            if (latestSha != null && !latestSha.isEmpty()) sha = latestSha;
                        }
                    }
                } catch (Exception ignored) {}
                try {
                    // A page dismissed during the re-fetch stops before any bytes are downloaded.
                    if (page.canceled) return;
                    if (url == null || url.isEmpty()) throw new Exception("服务器没有给出下载地址");
                    final File apk = Updater.download(a, url, size, new Updater.Progress() {
                        @Override public void on(final int done, final int total) {
                            if (page.canceled) return;
                            a.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (page.canceled || !alive(a)) return;
                                    if (total > 0) {
                                        // The multiplication is done in long to avoid int
                                        // overflow, e.g. 30,000,000 × 100; 5,000,000 of 10,000,000
                                        // gives 50, capped at 99 so 100 appears only after
                                        // verification.
                                        int p = (int) Math.min(99, done * 100L / total);
                                        bar.setProgress(p);
                                        status.setText("正在下载 " + p + "%");
                                    } else {
                                        status.setText("正在下载 " + fmtSize(done));
                                    }
                                }
                            });
                        }
                    });
                    // Checks run in order: hash, a readable archive version above zero, package
                    // name, then newer than installed.
                    if (sha != null && !sha.isEmpty() && !Updater.sha256Matches(apk, sha)) {
                        throw new Exception("安装包校验失败，请重试或走官网升级");
                    }
                    int downloadedCode = Updater.archiveVersionCode(a, apk);
                    if (downloadedCode <= 0) throw new Exception("安装包不完整，请重试或走官网升级");
                    if (!a.getPackageName().equals(Updater.archivePackageName(a, apk))) {
                        throw new Exception("下载到的不是微聊安装包，已停止");
                    }
                    // A package that is not newer ends the forced page and records lastOkAt
                    // instead of installing.
                    if (downloadedCode <= Updater.versionCode(a)) {
                        a.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (page.canceled || !alive(a)) return;
                                lastOkAt = System.currentTimeMillis();
                                dismissPage();
                                Ui.toast(a, "已是最新版本，先正常使用");
                            }
                        });
                        return;
                    }
                    a.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (page.canceled || !alive(a)) return;
                            bar.setProgress(100);
                            status.setText("下载完成，正在打开安装…");
                            // The button is re-enabled as a reinstall because the installer may
                            // not appear on the first attempt.
                            Updater.install(a, apk);
                            online.setEnabled(true);
                            online.setAlpha(1f);
                            online.setText("重新安装");
                            status.setText("安装包已下载；没弹出安装器就点「重新安装」");
                        }
                    });
                } catch (final Exception e) {
                    a.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (page.canceled || !alive(a)) return;
                            online.setEnabled(true);
                            online.setAlpha(1f);
                            online.setText("重新下载");
                            bar.setVisibility(View.GONE);
                            status.setText("下载失败：" + (e.getMessage() == null ? "网络错误" : e.getMessage()) + "；也可以点「官网升级」");
                        }
                    });
                } finally {
                    // Runs on every exit, including the early returns for a cancelled page or a
                    // package that is not newer.
                    downloading = false;
                }
            }
        }, "update-download").start();
    }

    /**
     * Unregisters before dismissing, so the dismiss listener's clearPageIf finds nothing, and
     * marks the page cancelled so background work drops its updates.
     */
    private static void dismissPage() {
        Page page = page();
        setPage(null);
        if (page == null) return;
        page.canceled = true;
        try {
            if (page.dialog.isShowing()) page.dialog.dismiss();
        } catch (Exception ignored) {}
    }

    /**
     * Under 1 MiB the size shows as truncated whole KB, so 1,500 gives "1 KB"; otherwise one
     * decimal of MB, so 1,572,864 gives "1.5 MB". Zero or less gives an empty string.
     */
    private static String fmtSize(int b) {
        if (b <= 0) return "";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        return String.format(Locale.US, "%.1f MB", b / 1048576.0);
    }

    /**
     * Zero-size view with a layout weight that takes a share of the leftover space in proportion
     * to that weight.
     */
    private static View spacer(Activity a, float weight) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 0, weight));
        return v;
    }
}
