/*
 * Builds a screen with three masked fields for the current password, the new one and its
 * confirmation, plus a save button wired to submit. submit checks the inputs locally first. If
 * they pass, it sends the session token, the current password and the new password through async.
 * On success, a token in the reply replaces the stored one and the screen closes. On failure, the
 * error text is shown and the screen stays open.
 */
package com.prirelia.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/** 改密码 —— 要求输入原密码 */
public class PasswordActivity extends BaseActivity {
    /**
     * Assigned by field() during onCreate; submit reads all three, so it can only run once
     * onCreate has built the card.
     */
    private EditText oldPwd, newPwd, confirm;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.toolbar(this, "修改密码", true, new Runnable() { public void run() { finish(); } }, null));

        LinearLayout card = Ui.column(this);
        card.setBackgroundColor(Ui.CARD);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), Ui.dp(this, 4));
        oldPwd = field(card, "原密码", "请输入当前密码");
        newPwd = field(card, "新密码", "至少 6 位");
        confirm = field(card, "确认", "再输入一次新密码");
        root.addView(card);

        TextView save = Ui.text(this, "保存", 16, Color.WHITE);
        save.setGravity(Gravity.CENTER);
        save.setBackground(Ui.round(Ui.GREEN, 8, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 46));
        lp.topMargin = Ui.dp(this, 24);
        lp.leftMargin = Ui.dp(this, 16);
        lp.rightMargin = Ui.dp(this, 16);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { submit(); } });
        root.addView(save, lp);

        TextView tip = Ui.text(this, "改完密码后，其他设备需要重新登录。", 12, 0xFFB2B2B2);
        tip.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), 0);
        root.addView(tip);
        setContentView(root);
    }

    /**
     * Adds one row to parent with a 70dp label and a borderless single-line input that fills the
     * remaining width through weight 1. The input is returned so the caller can read it later.
     */
    private EditText field(LinearLayout parent, String label, String hint) {
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        row.addView(Ui.text(this, label, 15, Ui.TEXT), Ui.lp(Ui.dp(this, 70), -2));
        EditText et = new EditText(this);
        et.setHint(hint); et.setHintTextColor(Ui.HINT);
        // The text class combined with the password variation masks the typed characters.
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setTextSize(16); et.setSingleLine(true); et.setBackground(null);
        row.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row);
        return et;
    }

    private void submit() {
        final String o = oldPwd.getText().toString();
        final String n = newPwd.getText().toString();
        String c = confirm.getText().toString();
        // The checks run in this order, and the first failure shows a toast and stops: empty
        // current password, new password under 6 characters, confirmation differs, new equals
        // current. For example, current "abc123" with new "abc12" stops at the length rule even
        // when the confirmation matches.
        if (o.isEmpty()) { Ui.toast(this, "请输入原密码"); return; }
        if (n.length() < 6) { Ui.toast(this, "新密码至少 6 位"); return; }
        if (!n.equals(c)) { Ui.toast(this, "两次输入的新密码不一致"); return; }
        if (n.equals(o)) { Ui.toast(this, "新密码不能和原密码相同"); return; }
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                return Api.changePassword(Session.token, o, n);
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> r) {
                String t = Json.str(r.get("token"));
                // An empty token leaves the session token unchanged. A non-empty one replaces it
                // and is persisted, so later requests from this device use it.
                if (!t.isEmpty()) { Session.token = t; Session.save(PasswordActivity.this); }
                Ui.toast(PasswordActivity.this, "密码已修改");
                finish();
            }
            public void fail(String error) { Ui.toast(PasswordActivity.this, error); }
        });
    }
}
