/*
 * Keeps downloaded media under the app's files/media folder, one file per URL named by the URL's
 * MD5 hex. init must run first: until cacheDir is set, fileFor returns null, so download reports
 * failure and fetchSync throws. download runs downloadTo on a new thread and posts the result to
 * the main looper, while fetchSync does the same work on the calling thread. downloadTo writes to
 * a unique temporary file and renames it into place, so an existing non-empty file is treated as
 * complete.
 */
package com.prirelia.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

/**
 * 媒体本地落盘缓存
 * 首次访问的图片/视频/文件按 URL 下载到应用私有目录，之后直接读本地文件。
 * 同一 URL 存为固定文件名，故被清理后会自动重新下载。
 */
public final class MediaCache {

    public interface Callback {
        void done(File file); // null 表示下载失败
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static File cacheDir;

    private MediaCache() {}

    public static void init(Context ctx) {
        // Later calls keep the directory set by the first call.
        if (cacheDir != null) return;
        cacheDir = new File(ctx.getFilesDir(), "media");
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    private static String key(String url) {
        try {
            // The 16-byte MD5 digest becomes 32 lowercase hex characters; the hashCode fallback
            // runs only if hashing or UTF-8 encoding throws.
            byte[] d = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    /** URL 对应的本地缓存文件（可能尚未下载） */
    public static File fileFor(String url) {
        if (cacheDir == null) return null;
        return new File(cacheDir, key(url));
    }

    public static boolean cached(String url) {
        File f = fileFor(url);
        return f != null && f.exists() && f.length() > 0;
    }

    /** 异步下载到本地，结果在主线程回调。 */
    public static void download(final String url, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                final File dst = fileFor(url);
                // ok is false without any network access when init has not run.
                final boolean ok = dst != null && downloadTo(url, dst);
                MAIN.post(new Runnable() {
                    // cb.done always runs on the main thread, receiving null on any failure.
                    @Override public void run() { cb.done(ok ? dst : null); }
                });
            }
        }, "media-dl").start();
    }

    /** 阻塞获取本地缓存文件：已缓存直接返回；未缓存则在当前线程下载完成后返回。 */
    public static File fetchSync(String url) throws Exception {
        File dst = fileFor(url);
        if (dst == null) throw new Exception("缓存目录不可用");
        if (dst.exists() && dst.length() > 0) return dst;
        if (!downloadTo(url, dst)) throw new Exception("视频下载失败");
        return dst;
    }

    /** 把 url 下载到 dst（先写 .part，完成后改名，避免半截文件被当成已缓存）。
     *  每次下载使用唯一临时文件，避免并发下载写同一个 part 文件。 */
    private static boolean downloadTo(String url, File dst) {
        // The temp name adds the process id, current millis and thread id, as in
        // <key>.part.<pid>.<millis>.<tid>, so concurrent downloads of one URL write to separate files.
        File tmp = new File(dst.getAbsolutePath() + ".part." + android.os.Process.myPid() + "." + System.currentTimeMillis() + "." + Thread.currentThread().getId());
        HttpURLConnection conn = null;
        try {
            conn = Http.open(url);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[64 * 1024];
            int n;
            try {
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                try { out.close(); } catch (Exception e) {}
                try { in.close(); } catch (Exception e) {}
            }
            // Deleting the existing target before renameTo means the last download to finish wins.
            // If the rename fails, the temp file is removed and the caller sees false.
            dst.delete();
            boolean renamed = tmp.renameTo(dst);
            if (!renamed) tmp.delete();
            return renamed;
        } catch (Exception e) {
            tmp.delete();
            return false;
        } catch (Error e) {
            tmp.delete();
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
