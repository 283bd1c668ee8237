/*
 * Lets the user tick friends and create a new group chat from them. On start it loads the friend
 * list in the background and adds one row per friend. Tapping a row toggles its checkbox and keeps
 * the picked ids and nicknames in step with it. Tapping the create button sends the name and the
 * picked ids. On success it opens the new conversation in ChatActivity and closes this screen.
 */
package com.prirelia.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 发起群聊：多选好友建群。 */
public class GroupNewActivity extends BaseActivity {
    /**
     * Ids and nicknames of ticked friends, kept as two lists in tap order. names supplies the
     * default group name.
     */
    private final List<Long> picked = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private EditText nameInput;
    private TextView confirm;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.toolbar(this, "发起群聊", true, new Runnable() {
            @Override public void run() { finish(); }
        }, null));

        nameInput = new EditText(this);
        nameInput.setHint("群聊名称（留空自动生成）");
        nameInput.setTextSize(15);
        nameInput.setBackgroundColor(Ui.CARD);
        nameInput.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        root.addView(nameInput, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        final LinearLayout list = Ui.column(this);
        sv.addView(list);
        // Height 0 with weight 1 lets the friend list fill the space between the name field and
        // the button.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        confirm = Ui.text(this, "创建群聊", 16, Color.WHITE);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackgroundColor(Ui.GREEN);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { create(); }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(-1, Ui.dp(this, 50)));
        setContentView(root);

        // Friend rows are only added once this request succeeds. If it fails, the list stays empty
        // and only a toast shows.
        async(new Work<List<Object>>() {
            @Override public List<Object> run() throws Exception {
                Map<String, Object> r = Json.obj(Json.parse(Http.get("/api/contacts", Session.token)));
                return Json.arr(r.get("friends"));
            }
        }, new Done<List<Object>>() {
            @Override public void ok(List<Object> data) {
                for (Object x : data) {
                    final Map<String, Object> f = Json.obj(x);
                    final long id = Json.num(f.get("id"));
                    final String nick = Json.str(f.get("nickname"));
                    LinearLayout row = Ui.row(GroupNewActivity.this);
                    row.setBackgroundColor(Ui.CARD);
                    row.setPadding(Ui.dp(GroupNewActivity.this, 14), Ui.dp(GroupNewActivity.this, 10),
                            Ui.dp(GroupNewActivity.this, 14), Ui.dp(GroupNewActivity.this, 10));
                    row.addView(Ui.avatarFor(GroupNewActivity.this, nick, id, Json.str(f.get("avatar")), 40));
                    final CheckBox cb = new CheckBox(GroupNewActivity.this);
                    // A tap on the box itself reaches the row too, so picked always matches it.
                    cb.setClickable(false);
                    TextView tv = Ui.text(GroupNewActivity.this, nick, 16, Ui.TEXT);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
                    p.leftMargin = Ui.dp(GroupNewActivity.this, 12);
                    row.addView(tv, p);
                    row.addView(cb);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Toggling first and then reading isChecked decides whether this tap
                            // adds or removes the friend.
                            cb.setChecked(!cb.isChecked());
                            if (cb.isChecked()) { picked.add(id); names.add(nick); }
                            else { picked.remove(Long.valueOf(id)); names.remove(nick); }
                            // The count reflects picked: two ticked friends show "创建群聊（2）", and
                            // none shows the plain label.
                            confirm.setText("创建群聊" + (picked.isEmpty() ? "" : "（" + picked.size() + "）"));
                        }
                    });
                    list.addView(row, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            @Override public void fail(String err) { Ui.toast(GroupNewActivity.this, err); }
        });
    }

    private void create() {
        // Without at least one friend, creation stops here with a toast.
        if (picked.isEmpty()) { Ui.toast(this, "请至少选择一位好友"); return; }
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Takes at most the first three picked nicknames, joined with "、". Picking A, B, C, D
            // in that order gives "A、B、C".
            for (int i = 0; i < names.size() && i < 3; i++) {
                if (i > 0) sb.append("、");
                sb.append(names.get(i));
            }
            name = sb.toString();
        }
        // Disabling the button blocks a second tap while the request runs. It is re-enabled only
        // on failure, because success closes the screen.
        confirm.setEnabled(false);
        final String finalName = name;
        async(new Work<Long>() {
            @Override public Long run() throws Exception {
                return Api.createGroup(Session.token, finalName, picked);
            }
        }, new Done<Long>() {
            @Override public void ok(Long convId) {
                Intent i = new Intent(GroupNewActivity.this, ChatActivity.class);
                // The new conversation id, the chosen name and the group flag are passed on for
                // ChatActivity to read.
                i.putExtra("conv_id", convId);
                i.putExtra("title", finalName);
                i.putExtra("is_group", true);
                startActivity(i);
                finish();
            }
            @Override public void fail(String err) {
                confirm.setEnabled(true);
                Ui.toast(GroupNewActivity.this, "创建失败：" + err);
            }
        });
    }
}
