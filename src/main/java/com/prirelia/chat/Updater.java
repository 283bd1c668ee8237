/*
 * Handles app self-update. It reads the installed and archive versions from PackageManager and
 * fetches the latest version metadata over Http/Json. It then downloads the APK into the cache
 * with one retry and checks that the file is complete and signed like the running app. install()
 * repeats the signer check just before handing the file to the system installer through an
 * ApkProvider content URI. Callers are expected to check canInstall() and, if needed, send the
 * user to openInstallPermission() first.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** OTA 分发：拉取最新版本信息、下载 APK、调起系统安装器。 */
public final class Updater {
    /**
     * Reads the installed app's versionCode. Returns 0 if the lookup throws.
     */
    public static int versionCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // When the lookup fails, a fixed "1.0.0" is reported instead of null.
            return "1.0.0";
        }
    }

    /**
     * Reads versionCode from an APK file on disk. Returns 0 if the file cannot be parsed or the
     * lookup throws, so callers can compare it with versionCode().
     */
    public static int archiveVersionCode(Context c, File f) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0);
            return pi == null ? 0 : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String archiveVersionName(Context c, File f) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0);
            return pi == null || pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** 拉取最新版本元数据（GET /api/app/version）。 */
    public static Map<String, Object> fetchLatest() throws Exception {
        // 附加时间戳，使每次请求的 URL 都不同。
        return Json.obj(Json.parse(Http.get("/api/app/version?ts=" + System.currentTimeMillis(), "")));
    }

    /** 下载 APK 到缓存目录，返回 File；失败时最多重试一次。 */
    public static File download(Context c, String url, int declaredSize) throws Exception {
        Exception last = null;
        // Makes at most two attempts and sleeps 800 ms after each failure, including the last one.
        // The second failure's exception is the one rethrown.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return downloadOnce(c, url, declaredSize);
            } catch (Exception e) {
                last = e;
                try { Thread.sleep(800); } catch (InterruptedException ignored) { }
            }
        }
        throw last == null ? new Exception("下载失败") : last;
    }

    private static File downloadOnce(Context c, String url, int declaredSize) throws Exception {
        // Absolute URLs are used as given; anything else is treated as a path on Http.BASE.
        String full = url.startsWith("http") ? url : Http.BASE + url;
        // Every download writes to the same cache file, so a new download overwrites the previous
        // one.
        File out = new File(c.getCacheDir(), "update.apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(full).openConnection();
        conn.setConnectTimeout(30000);
        // The read timeout of 300 s applies to each read, not the whole transfer, so a slow but
        // steady download is not cut off.
        conn.setReadTimeout(300000);
        conn.connect();
        long contentLength = -1;
        try { contentLength = conn.getContentLengthLong(); } catch (Throwable ignored) { }
        byte[] buf = new byte[65536];
        int n;
        int total = 0;
        // The streams and the connection are closed however the transfer ends.
        try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
            while ((n = in.read(buf)) > 0) { fos.write(buf, 0, n); total += n; }
        } finally { conn.disconnect(); }
        // The header length is preferred and the declared size is the fallback. If neither is
        // positive, the size check is skipped.
        long expected = contentLength > 0 ? contentLength : declaredSize;
        // Allows a 1% shortfall. For example, with 10,000,000 bytes expected, anything under
        // 9,900,000 fails.
        if (expected > 0 && total < expected * 0.99) {
            throw new Exception("下载不完整（" + total + "/" + expected + "）");
        }
        // A file that fails the signer check is deleted, so an unverified APK never stays at the
        // install path.
        if (!sameSigner(c, out)) {
            out.delete();
            throw new Exception("安装包签名校验失败");
        }
        return out;
    }

    /** 安装包须与当前应用同包名、同签名证书。 */
    private static boolean sameSigner(Context c, File f) {
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // The archive must carry this app's own package name before its signatures are
            // compared.
            if (archive == null || !c.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = self.signatures;
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            // Compares the signatures as sets, so order does not matter but every certificate must
            // match on both sides. Any exception counts as a mismatch.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        } catch (Exception e) {
            return false;
        }
    }

    /** Android 8+ 需检测"允许安装未知应用"权限。 */
    public static boolean canInstall(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    public static void openInstallPermission(Activity a) {
        // Opens this app's page in the "install unknown apps" settings. If no activity handles the
        // intent, nothing happens.
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName()));
        try { a.startActivity(i); } catch (Exception ignored) { }
    }

    /** 调起系统安装器安装下载好的 File。 */
    public static void install(Activity a, File f) {
        // The signer is checked again here, so a file passed to install() is verified even if it
        // did not come through download().
        if (!sameSigner(a, f)) {
            Ui.toast(a, "安装包签名校验失败");
            return;
        }
        Uri uri = ApkProvider.uriFor(f);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts the
        // installer in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { a.startActivity(i); }
        catch (Exception e) { Ui.toast(a, "无法启动安装器：" + e.getMessage()); }
    }
}
