/*
 * Edits the signed-in user's avatar, nickname and bio, starting from the values in Session.
 * Tapping the header opens an image picker. The picked image is compressed and uploaded at once,
 * and the returned address is kept in pendingAvatar and previewed. Tapping save sends nickname,
 * bio and, if an upload succeeded, that avatar address in one patch request. The reply then
 * overwrites the Session profile fields, which are saved before the screen closes.
 */
package com.prirelia.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人资料编辑：头像 / 昵称 / 个性签名。
 */
public class ProfileActivity extends BaseActivity {

    private ImageView avatarImg;
    private TextView  avatarInitial;
    private EditText  nickname, bio;
    /**
     * Holds the initials view and the image view stacked at the same 76dp size; showAvatar decides
     * which one is visible.
     */
    private FrameLayout avatarBox;
    /**
     * Stays null until an upload succeeds, and saveProfile leaves the avatar key out while it is
     * null.
     */
    private String    pendingAvatar;   // 新上传的头像地址（保存时一起提交）

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.toolbar(this, "编辑资料", true,
                new Runnable() { public void run() { finish(); } }, null));

        // —— 头像 ——
        LinearLayout header = Ui.row(this);
        header.setBackgroundColor(Ui.CARD);
        header.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 18));
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickAvatar(); }
        });

        avatarBox = new FrameLayout(this);
        // The initials view is built in every case, so it is what shows when Session has no avatar
        // address.
        avatarInitial = Ui.avatarView(this, Session.nickname, Session.uid, 76);
        avatarBox.addView(avatarInitial, new FrameLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)));
        avatarImg = new ImageView(this);
        avatarImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImg.setVisibility(View.GONE);
        avatarBox.addView(avatarImg, new FrameLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76)));
        // A null or empty stored avatar keeps the initials visible; otherwise the image takes
        // their place.
        if (Session.avatar != null && !Session.avatar.isEmpty()) showAvatar(Session.avatar);
        header.addView(avatarBox, Ui.lp(Ui.dp(this, 76), Ui.dp(this, 76)));

        LinearLayout hcol = Ui.column(this);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(0, -2, 1);
        hlp.leftMargin = Ui.dp(this, 14);
        header.addView(hcol, hlp);
        hcol.addView(Ui.text(this, "点击更换头像", 15, Ui.TEXT));
        TextView hint = Ui.text(this, "支持 jpg / png，会自动压缩", 12, 0xFFB2B2B2);
        hint.setPadding(0, Ui.dp(this, 4), 0, 0);
        hcol.addView(hint);
        root.addView(header);

        // —— 昵称 ——
        LinearLayout nrow = Ui.row(this);
        nrow.setBackgroundColor(Ui.CARD);
        nrow.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.topMargin = Ui.dp(this, 12);
        nrow.addView(Ui.text(this, "昵称", 15, Ui.TEXT), Ui.lp(Ui.dp(this, 56), -2));
        nickname = new EditText(this);
        nickname.setText(Session.nickname);
        nickname.setTextSize(16);
        nickname.setSingleLine(true);
        nickname.setBackground(null);
        nickname.setGravity(Gravity.END);
        nrow.addView(nickname, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(nrow, nlp);

        // —— 个性签名 ——
        LinearLayout brow = Ui.row(this);
        brow.setBackgroundColor(Ui.CARD);
        brow.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        brow.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        // A plain 1-pixel margin, not dp, leaves a thin gap between the nickname and bio rows.
        blp.topMargin = 1;
        // Set on the view itself because root.addView(brow) below passes no layout params, so
        // these are the ones used.
        brow.setLayoutParams(blp);
        brow.addView(Ui.text(this, "签名", 15, Ui.TEXT), Ui.lp(Ui.dp(this, 56), -2));
        bio = new EditText(this);
        bio.setText(Session.bio);
        bio.setHint("介绍一下自己（最多 80 字）");
        bio.setHintTextColor(Ui.HINT);
        bio.setTextSize(15);
        bio.setTextColor(Ui.TEXT);
        bio.setBackground(null);
        bio.setMaxLines(3);
        // The filter caps typed and pasted text at 80 characters, matching the hint.
        bio.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        brow.addView(bio, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(brow);

        // —— 保存按钮 ——
        TextView save = Ui.text(this, "保存", 16, Color.WHITE);
        save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.round(Ui.GREEN, 8, this));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        slp.topMargin = Ui.dp(this, 24);
        slp.leftMargin = Ui.dp(this, 16);
        slp.rightMargin = Ui.dp(this, 16);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveProfile(); } });
        root.addView(save, slp);

        setContentView(root);
    }

    /**
     * Hides the initials and loads url into the image view at 76dp. It is used both for the stored
     * avatar at start and for a freshly uploaded one.
     */
    private void showAvatar(String url) {
        avatarInitial.setVisibility(View.GONE);
        avatarImg.setVisibility(View.VISIBLE);
        avatarImg.setBackground(Ui.round(0xFFEEEEEE, 6, this));
        ImageLoader.load(avatarImg, url, Ui.dp(this, 76));
    }

    // ================== 头像 ==================
    private static final int REQ_PICK = 7200;

    private void pickAvatar() {
        // Any exception while opening the picker ends in a toast instead of escaping from the
        // click handler.
        try {
            MediaPick.pickImages(this, REQ_PICK, false);
        } catch (Exception e) {
            Ui.toast(this, "没有可用的相册");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Continues only for this screen's request code with RESULT_OK and non-null data; a cancel
        // or another request is ignored.
        if (req != REQ_PICK || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        // When getData is null, the first ClipData item is used instead; with neither present,
        // nothing is uploaded.
        if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        if (uri == null) return;
        uploadAvatar(uri);
    }

    private void uploadAvatar(final Uri uri) {
        Ui.toast(this, "上传头像…");
        async(new Work<String>() {
            public String run() throws Exception {
                // The image is decoded with 720 passed to decodeImage and re-encoded as JPEG at
                // quality 86, so any picked format is uploaded as avatar.jpg.
                Bitmap bmp = MediaPick.decodeImage(ProfileActivity.this, uri, 720);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 86, bo);
                return Api.upload(Session.token, "image", bo.toByteArray(), "avatar.jpg", "image/jpeg", null);
            }
        }, new Done<String>() {
            public void ok(String url) {
                // The address is only remembered and previewed here; it reaches the profile
                // through the next saveProfile.
                pendingAvatar = url;
                showAvatar(url);
                Ui.toast(ProfileActivity.this, "头像已选好，记得点保存");
            }
            public void fail(String error) { Ui.toast(ProfileActivity.this, "头像上传失败：" + error); }
        });
    }

    // ================== 保存 ==================
    private void saveProfile() {
        // Trimming makes a nickname of only spaces count as empty, so it is rejected before any
        // request.
        final String nick = nickname.getText().toString().trim();
        if (nick.isEmpty()) { Ui.toast(this, "昵称不能为空"); return; }
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                Map<String, Object> body = new HashMap<String, Object>();
                body.put("nickname", nick);
                // The trimmed bio is sent even when it is empty.
                body.put("bio", bio.getText().toString().trim());
                if (pendingAvatar != null) body.put("avatar", pendingAvatar);
                return Api.patchMe(Session.token, body);
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> me) {
                // Session takes the values from the server reply, not the typed ones. The official
                // and multi_device flags are refreshed from the same reply before everything is
                // saved.
                Session.nickname = Json.str(me.get("nickname"));
                Session.avatar   = Json.str(me.get("avatar"));
                Session.bio      = Json.str(me.get("bio"));
                Session.official = Json.bool(me.get("official"));
                Session.multiDevice = Json.bool(me.get("multi_device"));
                Session.save(ProfileActivity.this);
                Ui.toast(ProfileActivity.this, "已保存");
                finish();
            }
            public void fail(String error) { Ui.toast(ProfileActivity.this, error); }
        });
    }
}
