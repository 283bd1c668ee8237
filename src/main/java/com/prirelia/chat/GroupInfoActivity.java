/*
 * Shows one group conversation's settings page: its name, its member list, and actions to rename
 * the group, remove a member and invite friends. load fetches the group from the server into the
 * groupName, ownerId and members fields, then render rebuilds the whole page from those fields.
 * Each action opens a dialog and sends its request in the background. After any successful action,
 * load runs again, so the page is always redrawn from server data rather than patched locally.
 * pickMembers also reads the cached members to hide friends who are already in the group.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 群聊信息：成员列表、改群名、群主移除成员、邀请好友。 */
public class GroupInfoActivity extends BaseActivity {
    /**
     * Intent extra key for the conversation id; if the extra is absent, convId stays 0.
     */
    public static final String EXTRA_CONV = "conv_id";

    private long convId;
    private LinearLayout body;
    private String groupName = "";
    private long ownerId = 0;
    /**
     * Member maps from the most recent successful load. render reads them to build rows, and
     * pickMembers reads them to exclude current members.
     */
    private final List<Map<String, Object>> members = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        convId = getIntent().getLongExtra(EXTRA_CONV, 0);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.toolbar(this, "群聊信息", true, new Runnable() {
            @Override public void run() { finish(); }
        }, null));

        ScrollView sv = new ScrollView(this);
        body = Ui.column(this);
        sv.addView(body);
        // A height of 0 with weight 1 makes the scroll view take all the height left below the
        // toolbar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        load();
    }

    /**
     * Runs the member request for convId in the background. On success it overwrites the cached
     * name, owner and members and redraws everything. On failure it only shows a toast, so
     * whatever page was already shown stays as it was.
     */
    private void load() {
        async(new Work<Map<String, Object>>() {
            @Override public Map<String, Object> run() throws Exception {
                return Api.groupMembers(Session.token, convId);
            }
        }, new Done<Map<String, Object>>() {
            @Override public void ok(Map<String, Object> r) {
                groupName = Json.str(r.get("name"));
                ownerId = Json.num(r.get("owner_id"));
                // Clearing before refilling keeps repeated loads, one after every action, from
                // appending the same members again.
                members.clear();
                for (Object o : Json.arr(r.get("members"))) members.add(Json.obj(o));
                render();
            }
            @Override public void fail(String err) { Ui.toast(GroupInfoActivity.this, err); }
        });
    }

    private void render() {
        // Dropping every old view first is what lets render run after each reload without stacking
        // a second copy of the page.
        body.removeAllViews();

        // 群名一行（点击修改）
        LinearLayout nameRow = Ui.row(this);
        nameRow.setBackgroundColor(Ui.CARD);
        nameRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        nameRow.addView(Ui.text(this, groupName, 16, Ui.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        nameRow.addView(Ui.text(this, "修改", 14, Ui.GREEN));
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { rename(); }
        });
        body.addView(nameRow);

        // The count in the header is the size of the cached list, for example "群成员（5）" for five
        // entries.
        TextView hdr = Ui.text(this, "群成员（" + members.size() + "）", 13, Ui.SUB);
        hdr.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 6));
        body.addView(hdr);

        for (final Map<String, Object> m : members) {
            // The id is held in a final local so the remove link's click listener can capture it.
            final long mid = Json.num(m.get("id"));
            LinearLayout row = Ui.row(this);
            row.setBackgroundColor(Ui.CARD);
            row.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
            row.addView(Ui.avatarFor(this, Json.str(m.get("nickname")), mid,
                    Json.str(m.get("avatar")), 42));
            String tag = Json.str(m.get("nickname"));
            // Both suffixes can apply to one row. When the signed-in user owns the group, their
            // own row gets the owner tag and then the self tag.
            if (mid == ownerId) tag += "（群主）";
            if (mid == Session.uid) tag += "（我）";
            TextView tv = Ui.text(this, tag, 16, Ui.TEXT);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.leftMargin = Ui.dp(this, 12);
            row.addView(tv, p);
            // 群主可移除他人
            if (Session.uid == ownerId && mid != Session.uid) {
                TextView rm = Ui.text(this, "移出", 14, Ui.RED);
                rm.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
                rm.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { confirmKick(mid, Json.str(m.get("nickname"))); }
                });
                row.addView(rm);
            }
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }

        // 邀请成员
        TextView add = Ui.text(this, "＋ 添加成员", 16, Ui.GREEN);
        add.setGravity(Gravity.CENTER);
        add.setBackgroundColor(Ui.CARD);
        add.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 16));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
        ap.topMargin = Ui.dp(this, 12);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickMembers(); }
        });
        body.addView(add, ap);
    }

    /**
     * Pre-fills the current name so it can be edited rather than retyped.
     */
    private void rename() {
        final EditText input = new EditText(this);
        input.setText(groupName);
        new AlertDialog.Builder(this).setTitle("修改群名").setView(input)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        final String name = input.getText().toString().trim();
                        // A blank or spaces-only entry closes the dialog without sending anything,
                        // since the positive button dismisses it either way.
                        if (name.isEmpty()) return;
                        async(new Work<Object>() {
                            @Override public Object run() throws Exception {
                                Api.renameGroup(Session.token, convId, name); return null;
                            }
                        }, new Done<Object>() {
                            // Reloading, rather than assigning groupName here, shows the name as
                            // the server now has it.
                            @Override public void ok(Object r) { Ui.toast(GroupInfoActivity.this, "群名已修改"); load(); }
                            @Override public void fail(String err) { Ui.toast(GroupInfoActivity.this, err); }
                        });
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Asks for confirmation before removing. userId is passed to the request, while name is only
     * used in the message text.
     */
    private void confirmKick(final long userId, String name) {
        new AlertDialog.Builder(this).setTitle("移出群聊")
                .setMessage("确定把「" + name + "」移出群聊？")
                .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        async(new Work<Object>() {
                            @Override public Object run() throws Exception {
                                Api.kickMember(Session.token, convId, userId); return null;
                            }
                        }, new Done<Object>() {
                            // The reload drops the removed member's row and lowers the count in
                            // the header.
                            @Override public void ok(Object r) { Ui.toast(GroupInfoActivity.this, "已移出"); load(); }
                            @Override public void fail(String err) { Ui.toast(GroupInfoActivity.this, err); }
                        });
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** 从好友中选人邀请（排除已在群里的）。 */
    private void pickMembers() {
        // Fetches the friend list fresh each time the add button is tapped. Membership, however,
        // comes from the cached members of the last load, not from a new request.
        async(new Work<List<Object>>() {
            @Override public List<Object> run() throws Exception {
                Map<String, Object> r = Json.obj(Json.parse(Http.get("/api/contacts", Session.token)));
                return Json.arr(r.get("friends"));
            }
        }, new Done<List<Object>>() {
            @Override public void ok(List<Object> list) {
                final List<Map<String, Object>> candidates = new ArrayList<>();
                final List<Long> inGroup = new ArrayList<>();
                // Ids of everyone currently shown in the page, used only to filter the friend
                // list.
                for (Map<String, Object> x : members) inGroup.add(Json.num(x.get("id")));
                final List<String> names = new ArrayList<>();
                for (Object x : list) {
                    Map<String, Object> f = Json.obj(x);
                    // For example, with members 1 and 2 and friends 2 and 3, only friend 3 becomes
                    // a candidate.
                    if (inGroup.contains(Json.num(f.get("id")))) continue;
                    candidates.add(f);
                    names.add(Json.str(f.get("nickname")));
                }
                // If every friend is already a member, no dialog opens and only a toast appears.
                if (candidates.isEmpty()) { Ui.toast(GroupInfoActivity.this, "没有可添加的好友"); return; }
                // candidates, names and checked share indexes. Row i in the dialog shows names[i],
                // toggles checked[i], and maps back to candidates[i] when the selection is
                // collected.
                final boolean[] checked = new boolean[candidates.size()];
                new AlertDialog.Builder(GroupInfoActivity.this).setTitle("添加成员")
                        .setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override public void onClick(DialogInterface d, int i, boolean c) { checked[i] = c; }
                        })
                        .setPositiveButton("添加", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                final List<Long> selected = new ArrayList<>();
                                for (int i = 0; i < checked.length; i++)
                                    if (checked[i]) selected.add(Json.num(candidates.get(i).get("id")));
                                // Tapping add with nothing ticked closes the dialog and sends no
                                // request.
                                if (selected.isEmpty()) return;
                                async(new Work<Object>() {
                                    @Override public Object run() throws Exception {
                                        // All selected ids go in one invite request.
                                        Api.inviteMembers(Session.token, convId, selected); return null;
                                    }
                                }, new Done<Object>() {
                                    @Override public void ok(Object r) { Ui.toast(GroupInfoActivity.this, "已添加"); load(); }
                                    @Override public void fail(String err) { Ui.toast(GroupInfoActivity.this, err); }
                                });
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
            @Override public void fail(String err) { Ui.toast(GroupInfoActivity.this, err); }
        });
    }
}
