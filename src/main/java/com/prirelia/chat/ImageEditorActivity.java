/*
 * Image editor that loads a bitmap off the UI thread, lets the user draw strokes and place text
 * labels, then uploads the result as a JPEG and sends it to a conversation. It keeps two bitmaps:
 * source holds the image without the current edits, and working is source with those edits painted
 * on. Strokes and labels are stored in lists, and history records which list each edit went into.
 * undo() and redraw() rebuild working from source by replaying those lists. transform() bakes the
 * current edits into a new source and clears every list, and DrawView maps touches into image
 * coordinates using the same fit-to-screen transform it draws with.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple in-app image editor: load the source image, draw freehand strokes,
 * drop text labels, rotate, mirror, undo, then save + send it into the chat
 * conversation that opened it. Drawing is baked into the bitmap.
 *
 * Intent extras: EXTRA_URL (current attachment url) OR EXTRA_URI (local picked
 * content uri), and EXTRA_CONV (conversation id to send the result to).
 */
public class ImageEditorActivity extends BaseActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_URI = "image_uri";
    public static final String EXTRA_CONV = "conv_id";

    private Bitmap source;       // base image (rotated/mirrored in place, pre-draw)
    private Bitmap working;      // current canvas with drawing baked in
    private Canvas workingCanvas;
    /**
     * Shared paint used for live strokes; the colour tool changes its colour, and redraw() copies
     * it for each stroke.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = 0;        // 0 draw, 1 text
    private final List<Path> strokes = new ArrayList<>();
    /**
     * The coordinates are stored as strings and parsed back with Float.parseFloat in redraw().
     */
    private final List<String[]> labels = new ArrayList<>(); // {text, x, y}
    private final List<Integer> strokeColors = new ArrayList<>(); // each stroke's colour, by index
    /**
     * For example, stroke, label, stroke gives [strokes, labels, strokes]; one undo then removes
     * the last stroke and its colour.
     */
    private final List<List<?>> history = new ArrayList<>();      // the list each edit added to, in order
    private DrawView drawView;
    /**
     * The colour tool cycles through these entries, and labels are always drawn in the first one.
     */
    private final int[] colors = {0xFFFF3B30, 0xFFFFCC00, 0xFF07C160, 0xFF10AEFF, 0xFFFFFFFF, 0xFF000000};
    private int colorIndex = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        final String localUri = getIntent().getStringExtra(EXTRA_URI);
        // The conversation id defaults to 0 when the extra is missing, and saveAndSend only sends
        // a message when it is above 0.
        final long conv = getIntent().getLongExtra(EXTRA_CONV, 0);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(this, 5));
        paint.setColor(colors[0]);
        paint.setStrokeCap(Paint.Cap.ROUND);

        drawView = new DrawView();
        LinearLayout root = Ui.column(this); root.setBackgroundColor(0xFF000000);
        // With height 0 and weight 1, the drawing view fills all the height the toolbar leaves
        // free.
        root.addView(drawView, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(buildToolbar(conv));
        setContentView(root);

        // load the source bitmap off the UI thread
        new Thread(new Runnable() {
            public void run() {
                Bitmap bmp = null; String err = null;
                // A local uri is used in preference to the url; both loaders are passed 1600.
                if (localUri != null && !localUri.isEmpty()) {
                    try {
                        bmp = MediaPick.decodeImage(ImageEditorActivity.this, Uri.parse(localUri), 1600);
                    } catch (Exception e) { err = e.getMessage(); }
                } else {
                    // On this path err stays null, so a failed fetch shows an empty toast.
                    bmp = ImageLoader.fetchSync(url, 1600);
                }
                final Bitmap fb = bmp; final String ferr = err;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Without a bitmap the editor closes; with one, the image is installed on
                        // the UI thread, which is the only thread that draws.
                        if (fb == null) { Ui.toast(ImageEditorActivity.this, ferr == null ? "" : ferr); finish(); return; }
                        source = fb;
                        // The copy is mutable ARGB_8888 so a Canvas can draw on it, while source
                        // stays untouched for replays.
                        working = fb.copy(Bitmap.Config.ARGB_8888, true);
                        workingCanvas = new Canvas(working);
                        drawView.invalidate();
                    }
                });
            }
        }, "img-edit-load").start();
    }

    private View buildToolbar(final long conv) {
        LinearLayout bar = Ui.row(this); bar.setBackgroundColor(0xFF1C1C1C);
        bar.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        LinearLayout tools = Ui.row(this);
        tools.addView(tool("涂鸦", new View.OnClickListener() { public void onClick(View v) { mode = 0; Ui.toast(ImageEditorActivity.this, "\u6d82\u9e26\uff1a\u624b\u6307\u5728\u56fe\u4e0a\u753b"); } }));
        tools.addView(tool("文字", new View.OnClickListener() { public void onClick(View v) { mode = 1; Ui.toast(ImageEditorActivity.this, ""); } }));
        tools.addView(tool("颜色", new View.OnClickListener() { public void onClick(View v) {
            // With six colours index 5 wraps to 0. Only later strokes are affected, because each
            // recorded stroke keeps its own colour.
            colorIndex = (colorIndex + 1) % colors.length; paint.setColor(colors[colorIndex]);
            Ui.toast(ImageEditorActivity.this, ""); } }));
        tools.addView(tool("撤销", new View.OnClickListener() { public void onClick(View v) { undo(); } }));
        tools.addView(tool("旋转", new View.OnClickListener() { public void onClick(View v) { transform(true); } }));
        tools.addView(tool("镜像", new View.OnClickListener() { public void onClick(View v) { transform(false); } }));
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false); scroll.addView(tools);
        // The tools row scrolls sideways and takes the width the save button leaves free.
        bar.addView(scroll, new LinearLayout.LayoutParams(0, -2, 1));
        TextView save = Ui.text(this, "保存并发送", 15, Color.WHITE);
        save.setGravity(Gravity.CENTER); save.setBackground(Ui.round(Ui.GREEN, 6, this));
        save.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveAndSend(conv); } });
        bar.addView(save);
        return bar;
    }

    private View tool(String text, View.OnClickListener click) {
        TextView t = Ui.text(this, text, 14, Color.WHITE);
        t.setGravity(Gravity.CENTER); t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        t.setOnClickListener(click); return t;
    }

    /** Rotate 90° (CW) or mirror horizontally — applied to the current image (drawing included); layers are cleared. */
    private void transform(boolean rotate) {
        // This does nothing until the image has loaded.
        if (working == null) return;
        Matrix m = new Matrix();
        // A positive angle turns the image clockwise in Android's y-down coordinates, and scaling
        // x by -1 mirrors it left to right.
        if (rotate) m.postRotate(90); else m.postScale(-1, 1);
        // Building from working makes the current edits permanent; a rotation swaps width and
        // height.
        source = Bitmap.createBitmap(working, 0, 0, working.getWidth(), working.getHeight(), m, true);
        working = source.copy(Bitmap.Config.ARGB_8888, true);
        workingCanvas = new Canvas(working);
        strokes.clear(); labels.clear(); strokeColors.clear(); history.clear();   // coordinates no longer map after transform
        drawView.invalidate();
        Ui.toast(this, rotate ? "" : "");
    }

    private void undo() {
        // With an empty history nothing is removed, but the image is still rebuilt.
        if (!history.isEmpty()) {
            List<?> last = history.remove(history.size() - 1);
            last.remove(last.size() - 1);
            // strokeColors must stay index-aligned with strokes, because redraw() pairs them by
            // index.
            if (last == strokes) strokeColors.remove(strokeColors.size() - 1);
        }
        redraw();
        drawView.invalidate();
    }

    private void redraw() {
        if (working == null) return;
        // Starting again from source throws away the incremental painting done during ACTION_MOVE.
        working = source.copy(Bitmap.Config.ARGB_8888, true);
        workingCanvas = new Canvas(working);
        // The copy keeps the width, cap and style of paint, and only the colour is set per stroke.
        Paint sp = new Paint(paint);
        for (int i = 0; i < strokes.size(); i++) { sp.setColor(strokeColors.get(i)); workingCanvas.drawPath(strokes.get(i), sp); }
        for (String[] l : labels) {
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Each label is drawn with a fresh paint: colours[0], 22 dp, bold, with a shadow,
            // whatever colour is currently selected.
            tp.setColor(colors[0]); tp.setTextSize(Ui.dp(this, 22));
            tp.setTypeface(Typeface.DEFAULT_BOLD); tp.setShadowLayer(4, 2, 2, 0x99000000);
            // The label coordinates are in image space, as computed in onTouchEvent.
            workingCanvas.drawText(l[0], Float.parseFloat(l[1]), Float.parseFloat(l[2]), tp);
        }
    }

    private void saveAndSend(final long conv) {
        if (working == null) return;
        Ui.toast(this, "");
        async(new Work<String>() {
            public String run() throws Exception {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG at quality 88 of working, so the drawing is included.
                working.compress(Bitmap.CompressFormat.JPEG, 88, bos);
                String url = Api.upload(Session.token, "image", bos.toByteArray(), "edited.jpg", "image/jpeg", null);
                // The string returned by the upload is sent as the image message content; the last
                // argument is "edit" followed by the current time in milliseconds.
                if (conv > 0) Api.send(Session.token, conv, "image", url, "{}", "edit" + System.currentTimeMillis());
                return url;
            }
        }, new Done<String>() {
            // The editor closes only on success; on failure it stays open so the user can try
            // again.
            public void ok(String url) { Ui.toast(ImageEditorActivity.this, ""); finish(); }
            public void fail(String err) { Ui.toast(ImageEditorActivity.this, "" + err); }
        });
    }

    /**
     * x and y are image coordinates. A trimmed empty text or Cancel adds nothing.
     */
    private void askText(final float x, final float y) {
        final EditText e = new EditText(this); e.setHint(""); e.setInputType(InputType.TYPE_CLASS_TEXT);
        new android.app.AlertDialog.Builder(this).setTitle("").setView(e)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String t = e.getText().toString().trim();
                    if (t.isEmpty()) return;
                    // The label is also pushed onto history so that undo() can remove it.
                    labels.add(new String[]{t, String.valueOf(x), String.valueOf(y)}); history.add(labels);
                    redraw(); drawView.invalidate();
                }
            }).setNegativeButton("取消", null).show();
    }

    /** Custom view that paints the working bitmap fit-to-screen and captures strokes. */
    private class DrawView extends View {
        /**
         * This path is reused for every stroke and reset on each ACTION_DOWN.
         */
        private final Path current = new Path();
        private float lastX, lastY;
        DrawView() { super(ImageEditorActivity.this); setBackgroundColor(0xFF000000); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (working == null) return;
            float vw = getWidth(), vh = getHeight();
            // Fit scale: for a 1080x1920 view and a 1600x1200 image, scale = min(0.675, 1.6) =
            // 0.675, so the image is drawn 1080x810 with ox 0 and oy (1920-810)/2 = 555.
            float scale = Math.min(vw / working.getWidth(), vh / working.getHeight());
            float ox = (vw - working.getWidth() * scale) / 2f, oy = (vh - working.getHeight() * scale) / 2f;
            Matrix m = new Matrix(); m.postScale(scale, scale); m.postTranslate(ox, oy);
            canvas.drawBitmap(working, m, null);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (working == null) return false;
            // map the view-space touch to image-space coordinates (inverse of onDraw's transform)
            float vw = getWidth(), vh = getHeight();
            float scale = Math.min(vw / working.getWidth(), vh / working.getHeight());
            float ox = (vw - working.getWidth() * scale) / 2f, oy = (vh - working.getHeight() * scale) / 2f;
            // With the numbers above, a touch at (540, 960) maps to ix 540/0.675 = 800 and iy
            // (960-555)/0.675 = 600, the centre of the image.
            float ix = (e.getX() - ox) / scale, iy = (e.getY() - oy) / scale;
            if (mode == 1) { // text mode: a tap spawns a text label, and nothing is drawn
                // Only ACTION_UP opens the dialog; DOWN and MOVE are consumed so that the UP event
                // arrives.
                if (e.getActionMasked() == MotionEvent.ACTION_UP) askText(ix, iy);
                return true;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on ACTION_DOWN is what makes the view receive the MOVE and UP
                    // events that follow.
                    lastX = ix; lastY = iy; current.reset(); current.moveTo(ix, iy); return true;
                case MotionEvent.ACTION_MOVE:
                    current.lineTo(ix, iy);
                    // Each move paints the whole path so far onto working; the replay on ACTION_UP
                    // then replaces this with a clean render.
                    workingCanvas.drawPath(current, paint); // bake incrementally
                    invalidate(); return true;
                case MotionEvent.ACTION_UP:
                    // A copy is stored because current is reset on the next ACTION_DOWN.
                    Path done = new Path(current); strokes.add(done); strokeColors.add(paint.getColor()); history.add(strokes);
                    redraw(); invalidate(); return true;
            }
            // Other actions, such as ACTION_CANCEL, record no stroke, and any partial painting
            // stays on working until the next redraw().
            return false;
        }
    }
}
