/*
 * Shows one screen that switches between login and registration, built entirely in code. When a
 * session already exists it goes straight to MainActivity. Otherwise build creates the fields, and
 * the mode link toggles registerMode and shows or hides the nickname field. doSubmit validates the
 * input, runs the login or register call through async, and on success copies the returned user
 * into Session, saves and connects it, then replaces this screen with MainActivity. On failure it
 * re-enables the button and shows the error message.
 */
package com.prirelia.chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

public class LoginActivity extends BaseActivity {
    /**
     * Decides the submit action, the visibility of the nickname field and whether the digits-only
     * account rule applies.
     */
    private boolean registerMode = false;
    private EditText user, pass, nick, invite;
    private View inviteRow, nickRow;
    private Button submit;
    private TextView switchMode;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Returns before setContentView, so a logged-in user never sees the form; finish keeps
        // this screen out of the back stack.
        if (Session.loggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(build());
    }

    private View build() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.CARD);
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 30), Ui.dp(this, 60), Ui.dp(this, 30), Ui.dp(this, 30));
        sv.addView(root);

        TextView logo = Ui.text(this, "聊", 30, Color.WHITE);
        logo.setGravity(Gravity.CENTER);
        logo.setTypeface(Typeface.DEFAULT_BOLD);
        logo.setBackground(Ui.round(Ui.GREEN, 16, this));
        LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(this, 72), Ui.dp(this, 72));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(logo, lp);

        TextView title = Ui.text(this, "微聊", 21, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        root.addView(title, withTop(14, true));
        TextView sub = Ui.text(this, "朋友之间的小聊天室", 13, 0xFFB2B2B2);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub, withTop(6, false));

        user = field("账号", false);
        // The numeric keyboard and 10-character cap match the 5 to 10 digit registration rule in
        // doSubmit.
        try {
            user.setInputType(InputType.TYPE_CLASS_NUMBER);
            user.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        } catch (Exception ignored) {
        }
        root.addView(user, withTop(28, false));
        pass = field("密码", true);
        root.addView(pass, withTop(14, false));
        nick = field("昵称（朋友看到的）", false);
        nickRow = nick;
        // The nickname field is used only when registering, so it starts hidden.
        nick.setVisibility(View.GONE);
        root.addView(nick, withTop(14, false));

        submit = new Button(this);
        submit.setText("登录");
        submit.setTextSize(16);
        submit.setTextColor(Color.WHITE);
        submit.setBackground(Ui.round(Ui.GREEN, 8, this));
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSubmit();
            }
        });
        // Same full-width layout as the fields but with a fixed 46 dp height.
        root.addView(submit, withTop(26, false, Ui.dp(this, 46)));

        switchMode = Ui.text(this, "没有账号？去注册", 14, Ui.BLUE);
        switchMode.setGravity(Gravity.CENTER);
        switchMode.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 18));
        switchMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the mode and updates all three mode-dependent views together so they stay
                // consistent.
                registerMode = !registerMode;
                nick.setVisibility(registerMode ? View.VISIBLE : View.GONE);
                submit.setText(registerMode ? "注册并进入" : "登录");
                switchMode.setText(registerMode ? "已有账号，去登录" : "没有账号？去注册");
            }
        });
        root.addView(switchMode);
        return sv;
    }

    private LinearLayout.LayoutParams withTop(int dp, boolean center) {
        return withTop(dp, center, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds full-width params with the given height, converts the top margin from dp, and centers
     * horizontally only when asked.
     */
    private LinearLayout.LayoutParams withTop(int dp, boolean center, int h) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, h);
        lp.topMargin = Ui.dp(this, dp);
        if (center) lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    private EditText field(String hint, boolean password) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(Ui.HINT);
        e.setTextSize(16);
        e.setTextColor(Ui.TEXT);
        e.setSingleLine(true);
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        e.setBackground(Ui.roundStroke(Ui.CARD, 8, 0xFFDDDDDD, this));
        // Only password fields change input type, which masks the text; other fields keep the
        // default.
        if (password) e.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    private void doSubmit() {
        final String u = user.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it, while the
        // account and nickname are trimmed.
        final String p = pass.getText().toString();
        final String n = nick.getText().toString().trim();
        if (u.isEmpty() || p.isEmpty()) {
            Ui.toast(this, "账号和密码都要填");
            return;
        }
        // New accounts must be 5-10 digits; login accepts any account name.
        if (registerMode && !u.matches("\\d{5,10}")) {
            Ui.toast(this, "账号必须是 5-10 位纯数字");
            return;
        }
        // Disabled to block a second submit while the request runs; both ok and fail enable it
        // again.
        submit.setEnabled(false);
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                // Registration sends an empty invite code and the trimmed nickname.
                return registerMode ? Api.register(u, p, n, "") : Api.login(u, p);
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> r) {
                submit.setEnabled(true);
                // All Session fields are filled from the response before Session.save, so what is
                // stored reflects this login.
                Session.token = Json.str(r.get("token"));
                Map<String, Object> me = Json.obj(r.get("user"));
                Session.uid = Json.num(me.get("id"));
                Session.nickname = Json.str(me.get("nickname"));
                Session.username = Json.str(me.get("username"));
                Session.avatar = Json.str(me.get("avatar"));
                Session.bio = Json.str(me.get("bio"));
                Session.official = Json.bool(me.get("official"));
                Session.multiDevice = Json.bool(me.get("multi_device"));
                Session.save(LoginActivity.this);
                Session.connect();
                Session.refreshBlocks();
                // Finishing here keeps Back from returning to the login screen.
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            public void fail(String msg) {
                submit.setEnabled(true);
                Ui.toast(LoginActivity.this, msg);
            }
        });
    }
}
