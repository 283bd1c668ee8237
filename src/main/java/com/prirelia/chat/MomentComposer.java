/*
 * Builds and runs the post-a-moment dialog: a text box, a strip of uploaded image thumbnails with
 * an add tile, and a video toggle. Picks start through MediaPick, and the host activity must
 * forward its onActivityResult here. Each chosen image is decoded, recompressed and uploaded on
 * its own thread, and the resulting URL is appended to images on the UI thread. uploading counts
 * in-flight image uploads and blocks new picks and publishing while above zero. publish sends the
 * trimmed text, a copy of the image URLs and videoUrl, then runs onPosted on the UI thread.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发表动态：文字 + 最多 9 张小图 + 可选 1 段短视频。
 */
public class MomentComposer {

    /**
     * onActivityResult claims all three request codes, so the host must not reuse them for other
     * requests.
     */
    public static final int REQ_PICK = 7100;
    private static final int REQ_VIDEO_RECORD = 7103;
    private static final int REQ_VIDEO_PICK = 7104;
    private static final int MAX_IMAGES = 9;

    private final Activity act;
    private final Runnable onPosted;
    /**
     * Remote URLs from Api.upload in completion order, not pick order; they feed both the
     * thumbnails and the publish request.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * An empty string means no video; it is never null, because isEmpty is called on it directly.
     */
    private String videoUrl = "";
    /**
     * Image uploads still running. It is set and decremented only on the UI thread, so no locking
     * is used.
     */
    private int uploading;
    /** True while a video upload runs; set and cleared on the UI thread. */
    private boolean videoUploading;
    private EditText text;
    private LinearLayout strip;
    private TextView videoTag;
    private AlertDialog dialog;
    // 本次选图中第一条失败原因（全部失败时用于 toast）
    private String lastPickError;

    public MomentComposer(Activity act, Runnable onPosted) {
        this.act = act;
        this.onPosted = onPosted;
    }

    /**
     * Creates fresh views and replaces the view fields on each call; images and videoUrl are kept,
     * so reopening the dialog shows earlier uploads.
     */
    public void show() {
        LinearLayout body = Ui.column(act);
        body.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), Ui.dp(act, 8));

        text = new EditText(act);
        text.setHint("这一刻的想法…");
        text.setMinLines(3);
        text.setMaxLines(6);
        text.setTextSize(16);
        text.setBackground(null);
        body.addView(text, new LinearLayout.LayoutParams(-1, -2));

        strip = Ui.row(act);
        strip.setPadding(0, Ui.dp(act, 8), 0, 0);
        body.addView(strip, new LinearLayout.LayoutParams(-1, -2));
        renderStrip();

        videoTag = Ui.text(act, "＋ 视频", 14, Ui.BLUE);
        videoTag.setPadding(0, Ui.dp(act, 10), 0, 0);
        videoTag.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With a video attached, the tag acts as a remove button and clears videoUrl
                // without asking.
                if (!videoUrl.isEmpty()) {
                    videoUrl = "";
                    updateVideoTag();
                    return;
                }
                new AlertDialog.Builder(act).setTitle("添加视频").setItems(
                        new String[]{"拍一段视频", "从相册选视频"},
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int which) {
                                if (which == 0) {
                                    Intent camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    // Quality 0 asks for low quality, and the recording is limited
                                    // to 15 seconds.
                                    camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                                    camera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
                                    act.startActivityForResult(camera, REQ_VIDEO_RECORD);
                                } else {
                                    try {
                                        // Catches an exception from the unguarded ACTION_PICK
                                        // fallback inside MediaPick.pick.
                                        MediaPick.pickVideo(act, REQ_VIDEO_PICK);
                                    } catch (Exception e) {
                                        Ui.toast(act, "没有可用的视频");
                                    }
                                }
                            }
                        }).show();
            }
        });
        body.addView(videoTag);

        // The positive button calls publish; AlertDialog dismisses on button taps, so the dialog
        // closes even when publish refuses and shows a toast.
        dialog = new AlertDialog.Builder(act).setTitle("发表动态").setView(body).setPositiveButton("发表", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { publish(); }
        }).setNegativeButton("取消", null).create();
        dialog.show();
    }

    /**
     * Rebuilds the strip from images: one 68dp tile per upload, where a tap removes that image,
     * then an add tile while fewer than 9 exist, showing an ellipsis while uploads run.
     */
    private void renderStrip() {
        if (strip == null) return;
        strip.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            // index is captured per tile and stays valid because every removal rebuilds the strip
            // before another tile can be tapped.
            final int index = i;
            ImageView iv = new ImageView(act);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(0xFFEEEEEE);
            ImageLoader.load(iv, images.get(i), Ui.dp(act, 72));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    images.remove(index);
                    renderStrip();
                }
            });
            LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(act, 68), Ui.dp(act, 68));
            lp.rightMargin = Ui.dp(act, 6);
            strip.addView(iv, lp);
        }
        if (images.size() < MAX_IMAGES) {
            TextView add = Ui.text(act, uploading > 0 ? "…" : "＋", 24, 0xFFB2B2B2);
            add.setGravity(Gravity.CENTER);
            add.setBackground(Ui.roundStroke(0xFFF7F7F7, 6, 0xFFDDDDDD, act));
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { pick(); }
            });
            strip.addView(add, Ui.lp(Ui.dp(act, 68), Ui.dp(act, 68)));
        }
    }

    /**
     * Refuses while a batch is running, so uploading always counts a single batch.
     */
    private void pick() {
        if (uploading > 0) {
            Ui.toast(act, "图片上传中…");
            return;
        }
        try {
            MediaPick.pickImages(act, REQ_PICK, true);
        } catch (Exception e) {
            Ui.toast(act, "没有可用的相册");
        }
    }

    private void updateVideoTag() {
        if (videoTag == null) return;
        if (videoUrl.isEmpty()) {
            videoTag.setText("＋ 视频");
            videoTag.setTextColor(Ui.BLUE);
        } else {
            videoTag.setText("✓ 已添加视频（点一下移除）");
            videoTag.setTextColor(Ui.GREEN);
        }
    }

    /**
     * Background thread: reads the whole file under MediaPick's video cap, reads the duration,
     * uploads, then sets videoUrl on the UI thread. The metadata step is optional; if it fails,
     * duration stays 0.
     */
    private void uploadVideo(final Uri uri) {
        Ui.toast(act, "上传视频…");
        videoUploading = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    byte[] data = MediaPick.readVideo(act, uri);
                    int seconds = 0;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(act, uri);
                        // Duration in milliseconds, truncated to whole seconds: 15400 becomes 15.
                        seconds = (int) (Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                    } catch (Exception ignored) {
                    }
                    try { retriever.release(); } catch (Exception ignored) {}
                    Map<String, String> extra = new HashMap<>();
                    extra.put("duration", String.valueOf(seconds));
                    final String result = Api.upload(Session.token, "video", data, "clip.mp4", "video/mp4", extra);
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            videoUploading = false;
                            videoUrl = result;
                            updateVideoTag();
                            Ui.toast(act, "视频已添加");
                        }
                    });
                } catch (final Exception e) {
                    // A ReadError message reaches the user verbatim; a null message gets a generic
                    // fallback.
                    act.runOnUiThread(new Runnable() { @Override public void run() { videoUploading = false; Ui.toast(act, "视频上传失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage())); } });
                }
            }
        }, "moment-video").start();
    }

    /**
     * Returns true for any of this composer's request codes, whether or not anything was added,
     * and false only for codes it does not own. A cancelled video pick, or one without data, does
     * nothing.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_VIDEO_RECORD || requestCode == REQ_VIDEO_PICK) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) uploadVideo(data.getData());
            return true;
        }
        if (requestCode != REQ_PICK) return false;
        if (resultCode != Activity.RESULT_OK || data == null) return true;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            // Multi-select arrives as ClipData, and the loop stops at the free slots left: with 7
            // images uploaded and 5 picked, only the first 2 are kept.
            for (int i = 0; i < clip.getItemCount() && uris.size() < MAX_IMAGES - images.size(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return true;
        // Set to the batch size before any thread starts, so each completion decrements it exactly
        // once and it reaches 0 when all are done.
        uploading = uris.size();
        lastPickError = null;
        renderStrip();
        // One thread per Uri, so up to 9 decodes and uploads run at once, and finish order decides
        // each image's position in images.
        for (final Uri uri : uris) new Thread(new Runnable() {
            @Override public void run() {
                String remote = null;
                String error = null;
                try {
                    remote = uploadOne(uri);
                } catch (Exception e) {
                    error = e.getMessage();
                }
                final String done = remote;
                final String err = error;
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        uploading--;
                        if (done != null) images.add(done);
                        else if (err != null && lastPickError == null) lastPickError = err;
                        renderStrip();
                        // The toast appears only when the whole batch has finished and no image
                        // exists at all; partial failures stay silent.
                        if (uploading == 0 && images.isEmpty()) {
                            Ui.toast(act, lastPickError == null ? "图片上传失败" : lastPickError);
                        }
                    }
                });
            }
        }).start();
        return true;
    }

    /**
     * Downscales to a 1400 px long edge, compresses to JPEG at quality 82, and returns the URL
     * from Api.upload. MediaPick errors propagate to the caller.
     */
    private String uploadOne(Uri uri) throws Exception {
        Bitmap bitmap = MediaPick.decodeImage(act, uri, 1400);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output);
        return Api.upload(Session.token, "image", output.toByteArray(), "m.jpg", "image/jpeg", null);
    }

    /**
     * Refuses while image or video uploads run and refuses an entirely empty post; only the text
     * is trimmed, so whitespace alone counts as empty.
     */
    private void publish() {
        if (uploading > 0) {
            Ui.toast(act, "图片还在上传，稍等一下");
            return;
        }
        if (videoUploading) {
            Ui.toast(act, "视频还在上传，稍等一下");
            return;
        }
        final String body = text == null ? "" : text.getText().toString().trim();
        if (body.isEmpty() && images.isEmpty() && videoUrl.isEmpty()) {
            Ui.toast(act, "写点什么、选张图或加段视频");
            return;
        }
        // A copy is taken on the UI thread so the background request does not see later edits to
        // images.
        final List<String> pics = new ArrayList<>(images);
        new Thread(new Runnable() { @Override public void run() {
            try {
                Api.postMoment(Session.token, body, pics, videoUrl);
                // onPosted runs on the UI thread only after a successful post; any failure shows a
                // generic toast instead.
                act.runOnUiThread(onPosted);
            } catch (Exception e) {
                act.runOnUiThread(new Runnable() { @Override public void run() { Ui.toast(act, "发表失败"); } });
            }
        } }).start();
    }
}
