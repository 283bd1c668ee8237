/*
 * Copies a local image or video into the public Pictures/微聊 or Movies/微聊 folder so it shows up in
 * the system gallery. save and saveVideo reject null, missing or empty files. They read the MIME
 * type from the file's first bytes and build a timestamped name with a matching extension. They
 * then choose a path by SDK level: on API 29 and above a MediaStore row is inserted as pending,
 * filled through the content resolver and then published. Below that the file is written directly
 * and passed to the media scanner. The returned string is only a display hint built from the
 * folder and name.
 */
package com.prirelia.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 把图片/视频保存到系统相册（公共 Pictures/微聊、Movies/微聊）。 */
public final class GallerySaver {

    private static final String ALBUM = "微聊";

    private GallerySaver() {}

    /** 把本地文件存入系统相册，返回展示路径提示；失败抛异常。 */
    public static String save(Context ctx, File src) throws Exception {
        if (src == null || !src.exists() || src.length() == 0) throw new Exception("图片文件不存在");
        String mime = mimeOf(src);
        // The name joins the current millisecond time and the extension taken from the sniffed
        // type, for example prirelia_<millis>.png for a PNG source.
        String name = "prirelia_" + System.currentTimeMillis() + extOf(mime);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveScoped(ctx, src, name, mime);
        } else {
            saveLegacy(ctx, src, name, mime);   // 旧版需 WRITE_EXTERNAL_STORAGE
        }
        return "相册/Pictures/" + ALBUM + "/" + name;
    }

    /** 把本地视频存入系统相册（Movies/微聊），返回展示路径提示；失败抛异常。 */
    public static String saveVideo(Context ctx, File src) throws Exception {
        if (src == null || !src.exists() || src.length() == 0) throw new Exception("视频文件不存在");
        String mime = videoMimeOf(src);
        String name = "prirelia_" + System.currentTimeMillis() + videoExtOf(mime);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveVideoScoped(ctx, src, name, mime);
        } else {
            saveVideoLegacy(ctx, src, name, mime); // 旧版需 WRITE_EXTERNAL_STORAGE
        }
        return "相册/Movies/" + ALBUM + "/" + name;
    }

    /** Android 10+：通过 MediaStore 写入 Pictures/微聊，无需存储权限。 */
    private static void saveScoped(Context ctx, File src, String name, String mime) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM);
        // IS_PENDING set to 1 keeps the new entry hidden from other apps while its bytes are being
        // written; it is cleared only after the copy succeeds.
        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) throw new Exception("相册不可写");
        OutputStream os = null;
        try {
            os = cr.openOutputStream(uri);
            if (os == null) throw new Exception("相册不可写");
            copy(src, os);
            os.flush();
        } catch (Exception e) {
            // On any copy failure the half-created row is deleted, so no empty or partial entry
            // stays in the gallery. A failed delete is swallowed so the copy exception is the one
            // that is rethrown.
            try { cr.delete(uri, null, null); } catch (Exception ignore) {}
            throw e;
        } finally { closeQuietly(os); }
        // The row is published only after finally has closed the stream, so readers see the
        // complete file.
        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        cr.update(uri, done, null, null);
    }

    /** Android 9 及以下：写文件 + 通知媒体库（需 WRITE_EXTERNAL_STORAGE）。 */
    private static void saveLegacy(Context ctx, File src, String name, String mime) throws Exception {
        File pics = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
        // mkdirs runs only when the folder is missing; a false result there means the folder could
        // not be created.
        if (!pics.exists() && !pics.mkdirs()) throw new Exception("无法创建相册目录");
        File dst = new File(pics, name);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(dst);
            copy(src, os);
            os.flush();
        } catch (Exception e) {
            // Deletes the partly written destination before rethrowing, so the album folder never
            // keeps a truncated copy.
            dst.delete();
            throw e;
        } finally { closeQuietly(os); }
        // Asks the media scanner to index the new file with the known MIME type; the callback is
        // null, so the scan result is not awaited.
        MediaScannerConnection.scanFile(ctx, new String[]{dst.getAbsolutePath()},
                new String[]{mime}, null);
    }

    /** 视频入相册：复用 Movies/微聊 写入策略。 */
    private static void saveVideoScoped(Context ctx, File src, String name, String mime) throws Exception {
        // Uses the same insert-pending, copy and publish sequence as saveScoped, but against the
        // video collection and Movies/微聊.
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        cv.put(MediaStore.Video.Media.MIME_TYPE, mime);
        cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + ALBUM);
        cv.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) throw new Exception("相册不可写");
        OutputStream os = null;
        try {
            os = cr.openOutputStream(uri);
            if (os == null) throw new Exception("相册不可写");
            copy(src, os);
            os.flush();
        } catch (Exception e) {
            try { cr.delete(uri, null, null); } catch (Exception ignore) {}
            throw e;
        } finally { closeQuietly(os); }
        ContentValues done = new ContentValues();
        done.put(MediaStore.Video.Media.IS_PENDING, 0);
        cr.update(uri, done, null, null);
    }

    /**
     * Video counterpart of saveLegacy: it writes into the public Movies/微聊 folder and scans the
     * file the same way.
     */
    private static void saveVideoLegacy(Context ctx, File src, String name, String mime) throws Exception {
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ALBUM);
        if (!movies.exists() && !movies.mkdirs()) throw new Exception("无法创建相册目录");
        File dst = new File(movies, name);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(dst);
            copy(src, os);
            os.flush();
        } catch (Exception e) {
            dst.delete();
            throw e;
        } finally { closeQuietly(os); }
        MediaScannerConnection.scanFile(ctx, new String[]{dst.getAbsolutePath()},
                new String[]{mime}, null);
    }

    /**
     * Streams src into os in 64 KB chunks. It closes only its own input stream; os is left to the
     * caller, which flushes and closes it.
     */
    private static void copy(File src, OutputStream os) throws Exception {
        InputStream is = new FileInputStream(src);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        } finally { closeQuietly(is); }
    }

    /**
     * Closes any non-null stream and ignores close errors, so cleanup in finally blocks never
     * hides the real exception.
     */
    private static void closeQuietly(Closeable c) { if (c != null) { try { c.close(); } catch (Exception ignore) {} } }

    /** 按魔数嗅探图片格式，保存到相册时用对后缀让系统/相册正确显示。 */
    private static String mimeOf(File f) {
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            // Reads up to 12 header bytes once. n is the count actually read, or -1 for an empty
            // stream, and each signature check first requires n to cover the bytes it inspects.
            byte[] h = new byte[12];
            int n = is.read(h);
            if (n >= 3 && (h[0]&0xFF) == 0xFF && (h[1]&0xFF) == 0xD8 && (h[2]&0xFF) == 0xFF) return "image/jpeg";
            if (n >= 8 && (h[0]&0xFF) == 0x89 && h[1]=='P' && h[2]=='N' && h[3]=='G') return "image/png";
            if (n >= 6 && h[0]=='G' && h[1]=='I' && h[2]=='F') return "image/gif";
            if (n >= 12 && h[0]=='R' && h[1]=='I' && h[2]=='F' && h[3]=='F' && h[8]=='W' && h[9]=='E' && h[10]=='B' && h[11]=='P') return "image/webp";
            // Unrecognized headers, and any read error below, fall back to image/jpeg, which extOf
            // then turns into .jpg.
            return "image/jpeg";
        } catch (Exception e) { return "image/jpeg"; } finally { closeQuietly(is); }
    }

    /**
     * Maps each type mimeOf can return to an extension; the default .jpg matches mimeOf's
     * fallback.
     */
    private static String extOf(String mime) {
        if ("image/png".equals(mime)) return ".png";
        if ("image/gif".equals(mime)) return ".gif";
        if ("image/webp".equals(mime)) return ".webp";
        return ".jpg";
    }

    /**
     * Sniffs the container from the first 12 bytes. A ftyp box at offset 4 is split further by the
     * brand bytes at offset 8, and anything unmatched or unreadable is treated as MP4.
     */
    private static String videoMimeOf(File f) {
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            byte[] h = new byte[12];
            int n = is.read(h);
            if (n >= 8 && h[4]=='f' && h[5]=='t' && h[6]=='y' && h[7]=='p') {
                if (n >= 12 && h[8]=='q' && h[9]=='t') return "video/quicktime";
                if (n >= 12 && (h[8]=='3') && (h[9]=='g'||h[9]=='G')) return "video/3gpp";
            }
            if (n >= 2 && (h[0]&0xFF)==0x1A && (h[1]&0xFF)==0x45) return "video/webm";
            return "video/mp4";
        } catch (Exception e) { return "video/mp4"; } finally { closeQuietly(is); }
    }

    /**
     * Gives the extension for each type videoMimeOf can return, with .mp4 as the default to match
     * its fallback.
     */
    private static String videoExtOf(String mime) {
        if ("video/quicktime".equals(mime)) return ".mov";
        if ("video/3gpp".equals(mime)) return ".3gp";
        if ("video/webm".equals(mime)) return ".webm";
        return ".mp4";
    }
}
