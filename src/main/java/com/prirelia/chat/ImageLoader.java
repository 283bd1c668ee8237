package com.prirelia.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews: memory cache (LruCache) first, then the file kept by MediaCache,
 * downloading it when missing. Decoding is scaled down to about the requested size. A url starting
 * with "/" is a path on Http.BASE; content:// and file:// uris are read through the
 * ContentResolver.
 */
public final class ImageLoader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** A few workers, so a screen full of thumbnails loads in parallel without a thread each. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * One eighth of the heap, sized in bytes. Keys hold the size too, so a small thumbnail never
     * stands in for a full-screen image of the same url.
     */
    private static final LruCache<String, Bitmap> MEM =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
            };
    private static Context app;
    /** 16 M pixels, 64 MB as ARGB_8888: below the size Canvas refuses to draw. */
    private static final long MAX_PIXELS = 16L * 1024 * 1024;

    private ImageLoader() {}

    public static void init(Context c) {
        app = c.getApplicationContext();
        MediaCache.init(app);
    }

    /**
     * Shows url in iv, scaled to about px. The view is cleared first and tagged with the url; a
     * result is shown only if the tag still matches, so a recycled row never shows an older
     * image. A failed load leaves the view empty.
     */
    public static void load(final ImageView iv, final String url, final int px) {
        if (iv == null) return;
        iv.setTag(url);
        if (url == null || url.isEmpty()) { iv.setImageDrawable(null); return; }
        Bitmap hit = MEM.get(key(url, px));
        if (hit != null) { iv.setImageBitmap(hit); return; }
        iv.setImageDrawable(null);
        POOL.execute(new Runnable() {
            @Override public void run() {
                final Bitmap bmp = fetchSync(url, px);
                if (bmp == null) return;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (url.equals(iv.getTag())) iv.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /** Blocking: the bitmap scaled to about px, or null on any failure. Call off the main thread. */
    public static Bitmap fetchSync(String url, int px) {
        if (url == null || url.isEmpty()) return null;
        String k = key(url, px);
        Bitmap hit = MEM.get(k);
        if (hit != null) return hit;
        try {
            Bitmap bmp;
            if (url.startsWith("content:") || url.startsWith("file:")) {
                bmp = decodeUri(Uri.parse(url), px);
            } else {
                File f = MediaCache.fetchSync(url);
                bmp = decodeFile(f, px);
                // A file that does not decode is dropped, so the next attempt downloads it again.
                if (bmp == null) f.delete();
            }
            if (bmp != null) MEM.put(k, bmp);
            return bmp;
        } catch (Throwable e) {
            // Includes OutOfMemoryError on a huge image.
            return null;
        }
    }

    private static String key(String url, int px) { return px + "|" + url; }

    private static Bitmap decodeFile(File f, int px) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        o.inSampleSize = sample(o.outWidth, o.outHeight, px);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    private static Bitmap decodeUri(Uri uri, int px) throws Exception {
        if (app == null) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream in = app.getContentResolver().openInputStream(uri);
        try { BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        o.inSampleSize = sample(o.outWidth, o.outHeight, px);
        o.inJustDecodeBounds = false;
        in = app.getContentResolver().openInputStream(uri);
        try { return BitmapFactory.decodeStream(in, null, o); } finally { in.close(); }
    }

    /**
     * Largest power of two that keeps the shorter side at least px, so CENTER_CROP views stay
     * sharp. For example a 4000x3000 photo at px 300 decodes at 1/8, 500x375. Whatever px asks
     * for, the result stays under MAX_PIXELS (a very long image is halved further).
     */
    private static int sample(int w, int h, int px) {
        int s = 1;
        if (px > 0) {
            int shorter = Math.min(w, h);
            while (shorter / (s * 2) >= px) s *= 2;
        }
        while ((long) (w / s) * (h / s) > MAX_PIXELS) s *= 2;
        return s;
    }
}
