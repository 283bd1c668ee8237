/*
 * uriFor names a file only by its name under this provider's authority. openFile resolves that
 * name against the cache dir and rejects any path whose canonical form leaves it. It then opens
 * the file read-only whatever mode is asked for. getType always reports the APK MIME type. Query,
 * insert, delete and update do nothing.
 */
package com.prirelia.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves APK files from the app's cache dir to the package installer through
 * a content:// URI, read-only, looked up by the URI's last path segment.
 */
public class ApkProvider extends ContentProvider {
    /** Must match android:authorities in AndroidManifest.xml. */
    public static final String AUTHORITY = "com.prirelia.chat.apk";

    /**
     * Only the file name goes into the URI, so the file must sit directly in the cache dir for
     * openFile to find it again.
     */
    public static Uri uriFor(File file) {
        return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File base = getContext().getCacheDir();
        String name = uri.getLastPathSegment();
        if (name == null) throw new FileNotFoundException(String.valueOf(uri));
        File file = new File(base, name);
        // The canonical check rejects names that resolve elsewhere, such as a segment of ".." that
        // points at the cache dir's parent.
        if (!isInside(base, file)) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as a "cache2" folder from passing as
            // inside "cache"; the cache dir itself also fails the test.
            return filePath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator);
        } catch (IOException e) {
            // If a canonical path cannot be worked out, the file is treated as outside and the
            // open fails.
            return false;
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * The provider exposes files only; each row-style operation returns null or 0.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
