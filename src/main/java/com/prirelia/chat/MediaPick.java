/*
 * Launches system pickers for images or video and turns a returned Uri into an in-memory byte
 * array or a downscaled, upright Bitmap. pick prefers the SDK 33 photo picker for images, then
 * ACTION_GET_CONTENT, then ACTION_PICK, and starts exactly one activity whose result comes back
 * through the caller's onActivityResult. Every reader goes through open; readAll buffers its
 * stream under a byte cap, and decodeImage and readVideo build on readAll with their own caps.
 * User-facing failures always surface as ReadError, while lower-level exceptions are logged or
 * folded into it.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Media picking and reading.  open() tries, in order:
 *   1. ContentResolver.openInputStream (retried once for content:// URIs unless access was denied)
 *   2. ContentResolver.openFileDescriptor
 *   3. the file:// path directly
 *   4. the raw data path from MediaStore
 * A friendly ReadError is thrown only when all of them fail.
 */
final class MediaPick {

    /**
     * Log tag for the warnings written when a picker launch or open fails.
     */
    private static final String TAG = "PrireliaMedia";
    /**
     * Action and extra of the system photo picker, written as string literals and used only on SDK
     * 33 and later.
     */
    private static final String ACTION_PICK_IMAGES = "android.provider.action.PICK_IMAGES";
    private static final String EXTRA_PICK_IMAGES_MAX = "android.provider.extra.PICK_IMAGES_MAX";

    /**
     * IOException subclass whose message is text meant for the user; MomentComposer shows
     * getMessage directly in its toasts.
     */
    static final class ReadError extends IOException {
        ReadError(String message) { super(message); }
    }

    private MediaPick() {}

    static void pickImages(Activity activity, int requestCode, boolean multiple) {
        pick(activity, requestCode, "image/*", multiple);
    }

    static void pickVideo(Activity activity, int requestCode) {
        pick(activity, requestCode, "video/*", false);
    }

    static void pick(Activity activity, int requestCode, String type, boolean multiple) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && "image/*".equals(type)) {
            try {
                Intent photoPicker = new Intent(ACTION_PICK_IMAGES);
                photoPicker.setType(type);
                // The cap of 9 selections matches MAX_IMAGES in MomentComposer.
                if (multiple) photoPicker.putExtra(EXTRA_PICK_IMAGES_MAX, 9);
                activity.startActivityForResult(photoPicker, requestCode);
                return;
            } catch (ActivityNotFoundException ignored) {
            } catch (Exception e) {
                // Any other launch failure is logged and falls through to ACTION_GET_CONTENT, just
                // as a missing photo picker does.
                Log.w(TAG, "photo picker unavailable", e);
            }
        }
        try {
            Intent get = new Intent(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE limits results to items that can be opened as a stream, which is
            // what open relies on.
            get.addCategory(Intent.CATEGORY_OPENABLE);
            get.setType(type);
            get.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (multiple) get.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(get, requestCode);
        } catch (ActivityNotFoundException e) {
            // ACTION_PICK gets no multi-select extra, so multiple is ignored on this path.
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType(type);
            activity.startActivityForResult(pick, requestCode);
        } catch (Exception e) {
            Log.w(TAG, "get content unavailable", e);
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType(type);
            activity.startActivityForResult(pick, requestCode);
        }
    }

    static InputStream open(Context context, Uri uri) throws IOException {
        if (uri == null) throw new ReadError("没有拿到文件，请重新选择");
        if ("file".equals(uri.getScheme()) && uri.getPath() != null && isPrivate(context, new File(uri.getPath()))) {
            throw new ReadError("没有权限读取这个文件，请重新选择");
        }
        // last keeps the failure cause for the log line, and sawSecurity decides which of the two
        // messages the final ReadError carries.
        IOException last = null;
        boolean sawSecurity = false;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input != null) return input;
            } catch (SecurityException e) {
                sawSecurity = true;
            } catch (FileNotFoundException e) {
                last = e;
            } catch (Exception e) {
                last = new IOException(e);
            }
            // Retry only content:// URIs that failed without a permission denial
            if (sawSecurity || !"content".equals(uri.getScheme())) break;
            sleep(350L);
        }
        try {
            // The descriptor route; AutoCloseInputStream closes the descriptor when the stream is
            // closed. From here on a failure fills last only if nothing was recorded earlier, so
            // the earliest cause wins.
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (descriptor != null) return new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        } catch (SecurityException e) {
            sawSecurity = true;
        } catch (Exception e) {
            if (last == null) last = new IOException(e);
        }
        try {
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                File file = new File(uri.getPath());
                if (file.isFile()) return new FileInputStream(file);
            }
            // A path from MediaStore's DATA column also goes through isPrivate; a path under the
            // app's own data directories is not opened and is counted as a permission failure.
            String data = dataPath(context, uri);
            if (data != null) {
                File file = new File(data);
                if (isPrivate(context, file)) {
                    sawSecurity = true;
                } else if (file.isFile()) {
                    return new FileInputStream(file);
                }
            }
        } catch (Exception e) {
            if (last == null) last = new IOException(e);
        }
        Log.w(TAG, "open " + uri + " failed" + (last == null ? "" : ": " + last.getMessage()));
        // Reached only when every route failed; a permission denial seen on any route picks the
        // permission message over the deleted-or-in-the-cloud one.
        throw new ReadError(sawSecurity ? "没有权限读取这个文件，请重新选择" : "读不到这个文件，可能已被删除或还在云端，请重新选择");
    }

    /**
     * True when the canonical path equals or lies under dataDir or, on API 24 and later,
     * deviceProtectedDataDir. Canonical paths resolve .. and symlinks, so base/../base/x still
     * matches. The separator suffix stops a sibling such as base + "2" from matching. If
     * canonicalization throws, the file is treated as private.
     */
    private static boolean isPrivate(Context context, File file) {
        try {
            String path = file.getCanonicalPath();
            List<String> roots = new ArrayList<>();
            roots.add(context.getApplicationInfo().dataDir);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) roots.add(context.getApplicationInfo().deviceProtectedDataDir);
            for (String root : roots) {
                if (root == null) continue;
                String base = new File(root).getCanonicalPath();
                if (path.equals(base) || path.startsWith(base + File.separator)) return true;
            }
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Returns the non-empty DATA value from the first row, or null for non-content schemes, an
     * empty cursor, a missing column or any query error. The cursor is closed on every path.
     */
    private static String dataPath(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) return null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String value = cursor.getString(index);
                    if (value != null && !value.isEmpty()) return value;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Reads the whole stream into memory and closes it on every path. With max at 40 MB, a 41 MB
     * file fails partway once the running total passes 40 MB. A zero-byte result is also an error.
     */
    static byte[] readAll(Context context, Uri uri, int max) throws IOException {
        InputStream input = open(context, uri);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int n;
            while ((n = input.read(buffer)) > 0) {
                total += n;
                // The check comes before the write, so output never holds more than max bytes.
                if (total > max) throw new ReadError("文件太大，请换一个小一点的");
                output.write(buffer, 0, n);
            }
            byte[] bytes = output.toByteArray();
            if (bytes.length == 0) throw new ReadError("文件是空的，请重新选择");
            return bytes;
        } finally {
            try { input.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Produces a Bitmap whose longer side is at most longEdge and that is upright per EXIF;
     * longEdge of 0 or less means no limit. A bounds-only pass picks a power-of-two inSampleSize,
     * then an exact scale brings the decoded bitmap down to longEdge.
     */
    static Bitmap decodeImage(Context context, Uri uri, int longEdge) throws IOException {
        byte[] bytes = readAll(context, uri, 40 * 1024 * 1024);
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
        // A bounds probe with no size means BitmapFactory cannot read this format.
        if (probe.outWidth <= 0 || probe.outHeight <= 0) {
            throw new ReadError("这张图片的格式不支持，请换一张 JPG / PNG");
        }
        int span = Math.max(probe.outWidth, probe.outHeight);
        // scale becomes the largest power of two that keeps the sampled long edge at or above
        // longEdge. For span 4000 and longEdge 1400, 4000/2 = 2000 ≥ 1400 gives scale 2, and
        // 4000/4 = 1000 stops the loop, so about 2000 px is decoded.
        int scale = 1;
        while (longEdge > 0 && span / (scale * 2) >= longEdge) scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (OutOfMemoryError e) {
            throw new ReadError("图片太大，内存放不下，请换一张");
        }
        // decodeByteArray returns null when the data cannot be decoded even though the bounds
        // could be read.
        if (bitmap == null) throw new ReadError("这张图片读不出来，请换一张");
        // Rotation comes before the final resize, so maxEdge is measured on the upright bitmap;
        // for 90 or 270 degrees width and height swap, but the longer edge stays the same length.
        bitmap = applyExif(bytes, bitmap);
        int maxEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The ratio is clamped to 1 so small images are never enlarged; for example, 2000x1500
        // with longEdge 1400 gives 0.7, which yields 1400x1050.
        float ratio = longEdge > 0 ? Math.min(1f, (float) longEdge / maxEdge) : 1f;
        if (ratio < 1f) {
            try {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                        Math.max(1, Math.round(bitmap.getHeight() * ratio)),
                        true);
                // createScaledBitmap may hand back the same instance, and that one must not be
                // recycled.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            } catch (OutOfMemoryError e) {
                throw new ReadError("图片太大，内存放不下，请换一张");
            }
        }
        return bitmap;
    }

    /**
     * The whole video is returned as a single byte array for upload.
     */
    static byte[] readVideo(Context context, Uri uri) throws IOException {
        // Videos are capped at 80 MB.
        return readAll(context, uri, 80 * 1024 * 1024);
    }

    /**
     * Rotates clockwise by 90, 180 or 270 degrees according to the EXIF orientation read from the
     * original bytes. Mirrored orientations and unreadable EXIF leave the bitmap unchanged. The
     * input is recycled only when a new bitmap was created; if rotation fails, the original is
     * returned unrotated.
     */
    private static Bitmap applyExif(byte[] bytes, Bitmap bitmap) {
        int degrees = 0;
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (Exception ignored) {}
        if (degrees == 0) return bitmap;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) bitmap.recycle();
            return rotated;
        } catch (Exception ignored) {
            return bitmap;
        }
    }

    /**
     * Sleeps without throwing. An interrupt is re-asserted on the thread and open simply goes on
     * to its next attempt.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
