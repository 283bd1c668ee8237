/*
 * Robolectric tests for media in a direct chat, with native graphics so bitmaps hold real pixels
 * through JPEG encoding and decoding. Each test calls pair and then open, which fill the shared
 * fields used by the helpers; open needs pair to have run first. Picker and camera results are fed
 * in through the content resolver shadow, and the outcome is checked on the server by reading the
 * conversation as the peer and in the chat's views. Covered are images by pick and by camera
 * through the editor, saving, the viewers, voice recording and playback, video, and the refusal
 * paths.
 */
package com.prirelia.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat media (job 3): image by pick and by camera through the editor, save image, voice, video, viewers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest extends AppTestBase {
    /**
     * Index 0 is the logged-in account and index 1 its peer, as set by pair.
     */
    private List<Map<String, Object>> p;
    private long conv;
    private ActivityController<ChatActivity> ctl;
    private ChatActivity chat;
    private View root;

    /** Two friends, the first logged in, and their direct conversation. */
    private void pair() throws Exception {
        p = friends("我", "小美");
        conv = Api.openDirect(token(p.get(0)), id(p.get(1)));
    }

    /** Opens the chat as MainActivity opens it. */
    private void open() {
        // Intent extras name the conversation and mark it as not a group.
        ctl = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("conv_id", conv).putExtra("is_group", false)).setup();
        chat = ctl.get();
        root = chat.getWindow().getDecorView();
        // Idling lets the chat's initial loading run before the test looks at the views.
        idle();
    }

    /**
     * A solid red JPEG of the given size.
     */
    private static byte[] jpeg(int w, int h) { return jpeg(w, h, Color.RED); }

    /**
     * Encodes a w×h bitmap filled with one colour as a JPEG at quality 90; jpeg(80, 60,
     * Color.BLUE) gives the blue 80×60 camera photo.
     */
    private static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /** Serves bytes at a content uri, as the picker's or camera's provider does. */
    private Uri serve(Uri u, byte[] data) {
        // The supplier opens a new stream on each call, so the app can read the same uri more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(data));
        return u;
    }

    /** The newest message of that type the server holds in the conversation (read by the peer), or null. */
    private Map<String, Object> onServer(String type) {
        // Messages are fetched as the peer and scanned from the end, so the first match is the
        // newest; any error gives null so callers can keep polling.
        try {
            List<Object> ms = Api.messages(token(p.get(1)), conv, 0);
            for (int i = ms.size() - 1; i >= 0; i--)
                if (type.equals(Json.str(Json.obj(ms.get(i)).get("type")))) return Json.obj(ms.get(i));
        } catch (Exception ignored) {}
        return null;
    }

    private String uploadedUrl(String type) {
        // Waits for the message, then requires its content to be an upload path beginning with
        // "/u/".
        waitFor(type + " message on the server", () -> onServer(type) != null);
        String url = Json.str(onServer(type).get("content"));
        assertTrue(url, url.startsWith("/u/"));
        return url;
    }

    /** Taps the send-media button and picks an entry of its dialog. */
    private void chooseSend(String item) {
        // The send-media button is the visible ImageView with the ic_image icon.
        click(view(root, v -> v instanceof ImageView && isIcon((ImageView) v, R.drawable.ic_image)));
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The entry is chosen by its label; a missing label gives index -1.
        d.clickOnItem(java.util.Arrays.asList(d.getItems()).indexOf(item));
        idle();
    }

    private boolean isIcon(ImageView v, int res) {
        // Compares the drawable's source resource; an ImageView with no drawable never matches.
        return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == res;
    }

    /** The image view showing that url, once its picture has loaded. */
    private ImageView image(View in, String url) {
        // The view is matched on a tag equal to the url plus a drawable already set, so it is
        // found only after the picture has loaded.
        return (ImageView) view(in, v -> v instanceof ImageView && url.equals(v.getTag()) && ((ImageView) v).getDrawable() != null);
    }

    private static View view(View v, java.util.function.Predicate<View> p) {
        // Depth-first search that skips views which are not VISIBLE along with everything under
        // them; it returns the first match or null.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = view(((ViewGroup) v).getChildAt(i), p);
                if (r != null) return r;
            }
        return null;
    }

    /** The next started activity of that class, or null. */
    private Intent started(Class<?> c) {
        // Consumes started activities until one of the class turns up, discarding every other
        // intent on the way.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    private static void touch(View v, int action, float y) {
        // A single touch at x 10 and the given y, followed by an idle so the handler's work runs.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
        idle();
    }

    /** A finger drawn across the 80×60 photo in the editor's canvas, along the photo's row iy. */
    private static void drag(View canvas, float iy) {
        // Maps photo coordinates onto the canvas with the photo fitted and centred. A 1000×600
        // canvas gives scale min(12.5, 10) = 10, a left offset of (1000 − 800) / 2 = 100 and a top
        // of 0, so row 15 is at y 150. The stroke runs from photo x 10 to 70.
        float scale = Math.min(canvas.getWidth() / 80f, canvas.getHeight() / 60f);
        float ox = (canvas.getWidth() - 80 * scale) / 2f, y = (canvas.getHeight() - 60 * scale) / 2f + iy * scale;
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ox + 10 * scale, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, ox + 70 * scale, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, ox + 70 * scale, y, 0));
        idle();
    }

    private static int centrePixel(View v) {
        // Renders the view into a bitmap and reads its centre pixel, which for the editor canvas
        // lies on the photo.
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(shot));
        return shot.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    private String peerSendsImage() throws Exception {
        // The peer uploads a 64×48 image and sends it; nanoTime keeps each client message id
        // distinct.
        String url = Api.upload(token(p.get(1)), "image", jpeg(64, 48), "p.jpg", "image/jpeg", null);
        Api.send(token(p.get(1)), conv, "image", url, "{}", "b" + System.nanoTime());
        return url;
    }

    /**
     * A picked image is uploaded, sent as an image message, and shown in the chat once loaded.
     */
    @Test public void pickedImageIsUploadedSentAndShown() throws Exception {
        pair(); open();
        chooseSend("从相册选图片");
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // A content uri shaped like a photo-picker result, served with a red JPEG.
        Uri u = serve(Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1"), jpeg(64, 48));
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(u));
        String url = uploadedUrl("image");
        waitFor("the image in the chat", () -> image(root, url) != null);
    }

    /**
     * A camera photo opens the editor. Two strokes drawn in two colours must stay in the sent
     * image at the rows they were drawn on, and the photo then appears in the chat.
     */
    @Test public void cameraPhotoGoesThroughEditorAndIsSent() throws Exception {
        pair(); open();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chooseSend("拍照");
        IntentForResult cam = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // The camera writes into the uri the app passed as EXTRA_OUTPUT, so the photo is served
        // there and the result carries no data intent.
        serve(cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg(80, 60, Color.BLUE));
        shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, null);
        Intent edit = started(ImageEditorActivity.class);
        // The chat is paused while the editor is in front and resumed once the photo has been
        // sent.
        ctl.pause();
        ImageEditorActivity ed = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup().get();
        // The drawing canvas is the first child of the first child of the content view.
        View canvas = ((ViewGroup) ((ViewGroup) ed.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // A blue centre shows the photo has loaded in the editor before any drawing starts.
        waitFor("the blue photo in the editor", () -> Color.blue(centrePixel(canvas)) > 200 && Color.red(centrePixel(canvas)) < 60);
        View tools = ed.getWindow().getDecorView();
        click(find(tools, "颜色"));          // yellow
        drag(canvas, 15);
        click(find(tools, "颜色"));          // green
        drag(canvas, 45);
        click(find(tools, "保存并发送"));
        waitFor("the editor to close", ed::isFinishing);
        String url = uploadedUrl("image");
        // The sent file is fetched and decoded, and the pixels at x 40 on rows 15 and 45 lie in
        // the middles of the two strokes.
        Bitmap sent = BitmapFactory.decodeFile(MediaCache.fetchSync(url).getPath());
        int first = sent.getPixel(40, 15), second = sent.getPixel(40, 45);
        // A colour change affects only strokes drawn after it, so the first stroke keeps its
        // yellow.
        assertTrue("the first stroke stays yellow", Color.red(first) > 200 && Color.green(first) > 150 && Color.blue(first) < 100);
        assertTrue("the second stroke is green", Color.red(second) < 60 && Color.green(second) > 150);
        ctl.resume();
        waitFor("the photo in the chat", () -> image(root, url) != null);
    }

    @Test public void longPressOnImageSavesIt() throws Exception {
        pair();
        String url = peerSendsImage();
        open();
        waitFor("the image in the chat", () -> image(root, url) != null);
        image(root, url).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("保存图片", menu.getItems()[0].toString());
        menu.clickOnItem(0);
        // The toast holds 已保存到 followed by the saved file's path.
        waitFor("saved", () -> lastToast().startsWith("已保存到 "));
        File f = new File(lastToast().substring("已保存到 ".length()));
        // The saved file must lie under the app's external files directory in the Prirelia folder,
        // and it keeps the original 64×48 size.
        assertTrue(f.getPath(), f.getPath().startsWith(new File(app.getExternalFilesDir(null), "Prirelia").getPath()));
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        assertEquals(64, b.getWidth());
        assertEquals(48, b.getHeight());
    }

    @Test public void tappingImageOpensViewerWithIt() throws Exception {
        pair();
        String url = peerSendsImage();
        open();
        waitFor("the image in the chat", () -> image(root, url) != null);
        click(image(root, url));
        Intent i = started(ImageViewerActivity.class);
        // The viewer is handed the image url as the "url" extra.
        assertEquals(url, i.getStringExtra("url"));
        View big = Robolectric.buildActivity(ImageViewerActivity.class, i).setup().get().getWindow().getDecorView();
        waitFor("the picture in the viewer", () -> image(big, url) != null);
    }

    @Test public void holdToRecordSendsVoiceThatPlays() throws Exception {
        pair(); open();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The mic icon switches the input bar to hold-to-talk.
        click(view(root, v -> v instanceof ImageView && isIcon((ImageView) v, R.drawable.ic_mic)));
        View hold = find(root, "按住 说话");
        // Pressing down at y 400 starts recording and shows the slide-up-to-cancel hint.
        touch(hold, MotionEvent.ACTION_DOWN, 400);
        assertTrue(screen(chat).contains("上滑取消"));
        // Robolectric's MediaRecorder writes nothing: put a clip where the recorder was told to.
        File rec = ReflectionHelpers.getField(chat, "recordFile");
        // Gives the recorder's file some content, so the upload has a non-empty file to send.
        Files.write(rec.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 1, 2, 3, 4});
        // Both wall-clock time and the main looper advance 2.1 seconds, and the voice message's
        // recorded duration must come out as 2.
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        touch(hold, MotionEvent.ACTION_UP, 400);
        String url = uploadedUrl("voice");
        assertEquals(2, Json.num(Json.obj(onServer("voice").get("meta")).get("duration")));
        waitFor("the voice bubble", () -> findOrNull(root, "▷ 2\"") != null);

        // Registers a 2000 ms clip for the voice url, so the shadow player can prepare it when the
        // bubble is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Http.BASE + url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        click(find(root, "▷ 2\""));
        idle();
        // Playback streams from the server address joined with the upload path.
        assertEquals(DataSource.toDataSource(Http.BASE + url), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    /**
     * A picked video is uploaded byte for byte, shown with its duration, and tapping its play mark
     * opens the player on the server url.
     */
    @Test public void pickedVideoIsUploadedAndOpensPlayer() throws Exception {
        pair(); open();
        chooseSend("从相册选视频");
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 9, 8, 7, 6, 5};
        Uri u = serve(Uri.parse("content://media/external/video/media/7"), clip);
        // A 3000 ms duration registered for the picked uri makes the bubble caption read 3
        // seconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, u), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(u));
        String url = uploadedUrl("video");
        // The uploaded file must equal the picked bytes exactly.
        assertArrayEquals(clip, Files.readAllBytes(MediaCache.fetchSync(url).toPath()));
        waitFor("the video in the chat", () -> findOrNull(root, "▶") != null);
        find(root, "[视频] 3\"");
        click(find(root, "▶"));
        Intent i = started(VideoPlayerActivity.class);
        assertEquals(url, i.getStringExtra("url"));
        VideoView vv = (VideoView) view(Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get()
                .getWindow().getDecorView(), v -> v instanceof VideoView);
        // The player's VideoView streams from the server address joined with the upload path.
        assertEquals(Http.BASE + url, shadowOf(vv).getVideoURIString());
    }

    /** A cancelled photo drops its MediaStore row; a press without the mic asks for it; sliding up cancels a recording. */
    @Test public void cancelledCaptureAndRecordingSendNothing() throws Exception {
        // A cancelled capture deletes the MediaStore row the app created for it and starts no
        // editor.
        pair(); open();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chooseSend("拍照");
        IntentForResult cam = shadowOf(chat).getNextStartedActivityForResult();
        Uri row = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(row));
        assertNull(started(ImageEditorActivity.class));

        click(view(root, v -> v instanceof ImageView && isIcon((ImageView) v, R.drawable.ic_mic)));
        View hold = find(root, "按住 说话");
        // With the mic denied, a press asks for RECORD_AUDIO and shows no recording UI.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(hold, MotionEvent.ACTION_DOWN, 400);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(screen(chat).contains("上滑取消"));
        touch(hold, MotionEvent.ACTION_UP, 400);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A press released at once is refused as too short.
        touch(hold, MotionEvent.ACTION_DOWN, 400);
        touch(hold, MotionEvent.ACTION_UP, 400);
        assertEquals("说话时间太短", lastToast());
        touch(hold, MotionEvent.ACTION_DOWN, 400);
        // Sliding from y 400 up to y 100 switches the hint to 松开取消, and releasing there cancels
        // the recording.
        touch(hold, MotionEvent.ACTION_MOVE, 100);
        assertTrue(screen(chat).contains("松开取消"));
        touch(hold, MotionEvent.ACTION_UP, 100);
        assertEquals("已取消", lastToast());
        // The pause and idle give any upload that had been started time to reach the server before
        // the empty-conversation check.
        Thread.sleep(500);
        idle();
        assertTrue(Api.messages(token(p.get(1)), conv, 0).isEmpty());
    }

    /** A pick that cannot be read is refused with the reason, not sent, and not blamed on the network. */
    @Test public void unreadablePickTellsWhy() throws Exception {
        // Text bytes offered as an image are refused with the format message, and an empty video
        // file with the empty-file message; the conversation stays empty.
        pair(); open();
        chooseSend("从相册选图片");
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        Uri text = serve(Uri.parse("content://media/picker/0/x/media/2"), "not a picture".getBytes());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(text));
        waitFor("refusal", () -> lastToast().startsWith("图片发送失败"));
        assertEquals("图片发送失败：这张图片的格式不支持，请换一张 JPG / PNG", lastToast());

        chooseSend("从相册选视频");
        pick = shadowOf(chat).getNextStartedActivityForResult();
        Uri empty = serve(Uri.parse("content://media/external/video/media/8"), new byte[0]);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(empty));
        waitFor("refusal", () -> lastToast().startsWith("视频发送失败"));
        assertEquals("视频发送失败：文件是空的，请重新选择", lastToast());
        assertTrue(Api.messages(token(p.get(1)), conv, 0).isEmpty());
    }
}
