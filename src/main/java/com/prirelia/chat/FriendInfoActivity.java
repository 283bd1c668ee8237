/*
 * Shows one friend's profile screen and the actions on it: it seeds its fields from Intent extras,
 * builds the whole view tree in code, then quietly refreshes from the contacts list. Each render
 * method reads the instance fields and writes into the views kept as fields, so changing a field
 * and calling the matching render updates the screen. onCreate must fill the fields before build
 * reads them, and load must run after the views exist because its callback writes into them.
 * Buttons open a direct conversation, start a voice or video call, edit the remark, and block or
 * unblock the friend through Api calls run with async.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

/**
 * 好友详细信息。
 * 先用 extras 里带来的数据显示首屏，再静默拉一次 contacts 刷新成最新。
 *
 * 交互：
 *   - 点击头像放大查看（ImageViewerActivity）
 *   - 点击「编辑备注」那一行弹出备注编辑框
 *   - 备注没设时显示「还没有备注」
 *   - 普通好友底部有「屏蔽此人」开关，官方账号不显示按钮
 */
public class FriendInfoActivity extends BaseActivity {
    /**
     * Intent extra keys a caller fills to open this screen; ID is read as a long, the rest as
     * strings, and a missing string becomes "" via safe.
     */
    public static final String EXTRA_ID = "friend_id";
    public static final String EXTRA_NAME = "friend_name";
    public static final String EXTRA_USERNAME = "friend_username";
    public static final String EXTRA_REMARK = "friend_remark";
    public static final String EXTRA_AVATAR = "friend_avatar";
    public static final String EXTRA_BIO = "friend_bio";

    /**
     * Defaults to 0 when the ID extra is absent; startCall, renderBlockButton and onToggleBlock
     * treat any value of zero or less as no valid friend.
     */
    private long fid;
    // nickname / remark / avatar 允许在流程中变化，所以给实例字段；
    private String nickname = "";
    private String username = "";
    private String remark = "";
    private String avatar = "";
    private String bio = "";
    /**
     * Both start false and are only set from the contacts refresh (official) or from that refresh
     * and a successful block/unblock (blocked).
     */
    private boolean official;
    private boolean blocked;

    /**
     * View handles kept so load and the render methods can update text after the layout is built;
     * render methods return early while these are still null.
     */
    private LinearLayout avatarBox;
    private TextView nickView;
    private TextView userView;
    private TextView idView;
    private TextView seenView;
    private TextView remarkView;
    private LinearLayout bioBox;
    private TextView bioView;
    /**
     * Starts hidden; only renderBlockButton makes it visible, and that runs only after load finds
     * this friend or after a block/unblock succeeds, so the button never appears if the friend is
     * missing from contacts or the refresh fails.
     */
    private TextView blockBtn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        // Every string extra goes through safe so later isEmpty checks never hit null.
        fid      = in.getLongExtra(EXTRA_ID, 0);
        nickname = safe(in.getStringExtra(EXTRA_NAME));
        username = safe(in.getStringExtra(EXTRA_USERNAME));
        remark   = safe(in.getStringExtra(EXTRA_REMARK));
        avatar   = safe(in.getStringExtra(EXTRA_AVATAR));
        bio      = safe(in.getStringExtra(EXTRA_BIO));
        // build reads nickname, username, remark, avatar and bio, so it must come after the fields
        // are filled above.
        setContentView(build());
        load();   // 静默刷新昵称/头像/在线状态（不阻塞首屏，extras 已秒显）
    }

    /**
     * Lays out toolbar, profile card, action buttons, ID row, status row, remark block, edit row,
     * bio block and block button inside a ScrollView. Rows use LayoutParams(-1, -2), that is
     * MATCH_PARENT width and WRAP_CONTENT height, and a 1 raw-pixel topMargin so the BG-colored
     * body shows through as a thin line between CARD-colored rows.
     */
    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        root.addView(Ui.toolbar(this, "详细资料", true, new Runnable() {
            public void run() { finish(); }
        }, null));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = Ui.column(this);
        body.setBackgroundColor(Ui.BG);

        // 顶部资料卡：大圈头像 + 昵称 + 用户名/ID
        LinearLayout card = Ui.column(this);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundColor(Ui.CARD);
        card.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 18));

        avatarBox = Ui.column(this);
        avatarBox.setGravity(Gravity.CENTER);
        card.addView(avatarBox);

        nickView = Ui.text(this, nickname.isEmpty() ? "未知" : nickname, 20, Ui.TEXT);
        nickView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        nickView.setGravity(Gravity.CENTER);
        nickView.setPadding(0, Ui.dp(this, 10), 0, 0);
        card.addView(nickView);

        // An empty username leaves this line blank; otherwise it reads "ID " plus the username,
        // e.g. "ID alice".
        userView = Ui.text(this, username.isEmpty() ? "" : "ID " + username, 13, 0xFFB2B2B2);
        userView.setGravity(Gravity.CENTER);
        userView.setPadding(0, Ui.dp(this, 4), 0, 0);
        card.addView(userView);
        body.addView(card);

        body.addView(actionBar());

        // 行：ID
        body.addView(infoRow("ID", username.isEmpty() ? String.valueOf(fid) : username));

        // 行：在线状态
        LinearLayout seenRow = Ui.row(this);
        seenRow.setBackgroundColor(Ui.CARD);
        seenRow.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        seenRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams seenLp = new LinearLayout.LayoutParams(-1, -2);
        // Raw pixel value, not dp, so the gap stays one pixel on every screen density.
        seenLp.topMargin = 1;
        seenRow.setLayoutParams(seenLp);
        TextView seenLab = Ui.text(this, "状态", 14, Ui.SUB);
        seenLab.setWidth(Ui.dp(this, 64));
        seenRow.addView(seenLab);
        // Left empty here because online state only comes from load; it stays blank if the refresh
        // fails or the friend is not found.
        seenView = Ui.text(this, "", 16, Ui.SUB);
        seenView.setGravity(Gravity.END);
        // Width 0 with weight 1 makes the value take all width left after the 64dp label, and END
        // gravity pins its text to the right.
        seenRow.addView(seenView, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(seenRow);

        // 备注
        LinearLayout remarkBox = Ui.column(this);
        remarkBox.setBackgroundColor(Ui.CARD);
        remarkBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout.LayoutParams remarkLp = new LinearLayout.LayoutParams(-1, -2);
        remarkLp.topMargin = 1;
        remarkBox.setLayoutParams(remarkLp);
        remarkBox.addView(Ui.text(this, "备注", 14, Ui.SUB));
        remarkView = Ui.text(this, "", 16, Ui.TEXT);
        remarkView.setPadding(0, Ui.dp(this, 8), 0, 0);
        remarkView.setLineSpacing(0, 1.25f);
        remarkBox.addView(remarkView);
        body.addView(remarkBox);
        // Runs once the view exists so the first screen already shows either the remark or the
        // grey placeholder.
        renderRemark();

        // 编辑备注
        LinearLayout edit = Ui.row(this);
        edit.setBackgroundColor(Ui.CARD);
        edit.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        edit.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, -2);
        elp.topMargin = 1;
        edit.setLayoutParams(elp);
        edit.addView(Ui.text(this, "编辑备注", 16, Ui.GREEN),
            new LinearLayout.LayoutParams(0, -2, 1));
        edit.addView(Ui.text(this, "›", 20, 0xFFB2B2B2));
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openEditor(); }
        });
        body.addView(edit);

        // 个性签名：优先从链路 extra 带过来的 bio 展示；页面起来后 load() 会用最新的 contacts 刷一次
        bioBox = Ui.column(this);
        bioBox.setBackgroundColor(Ui.CARD);
        bioBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = 1;
        bioBox.setLayoutParams(blp);
        bioBox.addView(Ui.text(this, "个性签名", 14, Ui.SUB));
        bioView = Ui.text(this, "", 16, Ui.TEXT);
        bioView.setPadding(0, Ui.dp(this, 6), 0, 0);
        bioBox.addView(bioView);
        body.addView(bioBox);
        // Hides the whole bio block when the extra carried no bio, rather than leaving an empty
        // strip.
        renderBio();

        // ★ 屏蔽按钮：只对普通好友显示；官方账号不展示
        blockBtn = Ui.text(this, "", 16, Ui.RED);
        blockBtn.setGravity(Gravity.CENTER);
        blockBtn.setBackgroundColor(Ui.CARD);
        blockBtn.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        blockBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams bklp = new LinearLayout.LayoutParams(-1, -2);
        bklp.topMargin = Ui.dp(this, 12);
        blockBtn.setLayoutParams(bklp);
        blockBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onToggleBlock(); }
        });
        body.addView(blockBtn);

        sv.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area fill all space under the toolbar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // Called last, after avatarBox is assigned, because renderAvatar returns early while it is
        // null.
        renderAvatar();
        return root;
    }

    /**
     * Three equal-width 42dp buttons in one row: message is the filled primary style, voice and
     * video the light style. Each button gets its own LayoutParams object because the margins are
     * set per instance.
     */
    private View actionBar() {
        LinearLayout actions = Ui.row(this);
        actions.setBackgroundColor(Ui.CARD);
        actions.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(-1, -2);
        albp.topMargin = 1;
        actions.setLayoutParams(albp);

        TextView msg = actionButton("发送信息", true);
        msg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sendMessage(); }
        });

        TextView voice = actionButton("语音通话", false);
        voice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startCall(false); }
        });

        TextView video = actionButton("视频通话", false);
        video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startCall(true); }
        });

        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
        alp.leftMargin = Ui.dp(this, 4);
        alp.rightMargin = Ui.dp(this, 4);
        actions.addView(msg, alp);

        alp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
        alp.leftMargin = Ui.dp(this, 4);
        alp.rightMargin = Ui.dp(this, 4);
        actions.addView(voice, alp);

        alp = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
        alp.leftMargin = Ui.dp(this, 4);
        alp.rightMargin = Ui.dp(this, 4);
        actions.addView(video, alp);
        return actions;
    }

    /**
     * Primary buttons use white text on a green fill, others green text on light grey; long labels
     * are cut to one line ending in an ellipsis.
     */
    private TextView actionButton(String text, boolean primary) {
        TextView tv = Ui.text(this, text, 15, primary ? Color.WHITE : Ui.GREEN);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(Ui.round(primary ? Ui.GREEN : 0xFFF2F2F2, 8, this));
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    /**
     * Shows a toast at once, then asks Api.openDirect for the conversation ID on the async path;
     * on success ok opens ChatActivity as a one-to-one chat titled with the current nickname, and
     * on failure fail toasts the message.
     */
    private void sendMessage() {
        Ui.toast(this, "正在打开会话…");
        async(new Work<Long>() {
            public Long run() throws Exception {
                return Api.openDirect(Session.token, fid);
            }
        }, new Done<Long>() {
            public void ok(Long convId) {
                Intent i = new Intent(FriendInfoActivity.this, ChatActivity.class);
                i.putExtra("conv_id", convId);
                i.putExtra("title", nickname);
                i.putExtra("is_group", false);
                startActivity(i);
            }
            public void fail(String msg) { Ui.toast(FriendInfoActivity.this, msg); }
        });
    }

    /**
     * A call already active in CallManager blocks a second one with a toast; an invalid fid
     * returns without any message. Any Throwable from building or starting the call screen is
     * shown as a toast instead of ending the activity.
     */
    private void startCall(boolean video) {
        if (CallManager.get().active) { Ui.toast(this, "当前正在通话中"); return; }
        if (fid <= 0) return;
        try {
            startActivity(CallActivity.outgoing(this, fid, nickname, video));
        } catch (Throwable t) {
            Ui.toast(this, "无法发起通话：" + t.getMessage());
        }
    }

    /**
     * Builds a label/value row and stores the value view in idView; the single call in build
     * therefore makes idView the ID row's value, which load later overwrites.
     */
    private LinearLayout infoRow(String lab, String val) {
        LinearLayout row = Ui.row(this);
        row.setBackgroundColor(Ui.CARD);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = 1;
        row.setLayoutParams(lp);
        TextView l = Ui.text(this, lab, 14, Ui.SUB);
        l.setWidth(Ui.dp(this, 64));
        row.addView(l);
        idView = Ui.text(this, val == null ? "" : val, 16, Ui.TEXT);
        idView.setGravity(Gravity.END);
        row.addView(idView, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /* 渲染头像：
     *   - 由 Ui.avatarFor 生成头像视图；
     *   - 有 avatar URL 时点击用 ImageViewerActivity 放大查看
     */
    private void renderAvatar() {
        if (avatarBox == null) return;
        // Clears the old circle first so a re-render after load replaces the avatar instead of
        // adding a second one.
        avatarBox.removeAllViews();
        View circle = Ui.avatarFor(this, nickname, fid, avatar, 72);
        // The viewer is wired only when there is an avatar URL; the listener reads the avatar
        // field at click time, so it opens whatever URL load last stored.
        if (avatar != null && !avatar.isEmpty()) {
            circle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(FriendInfoActivity.this, ImageViewerActivity.class);
                    i.putExtra("url", avatar);
                    try { startActivity(i); } catch (Exception e) { /* 打开失败时忽略 */ }
                }
            });
        }
        avatarBox.addView(circle);
    }

    /** 有备注就显示备注，没有就显示灰色占位提示 */
    private void renderRemark() {
        if (remarkView == null) return;
        // Whitespace-only remarks count as empty, so "   " shows the grey "还没有备注" placeholder.
        if (remark == null || remark.trim().isEmpty()) {
            remarkView.setText("还没有备注");
            remarkView.setTextColor(0xFFB2B2B2);
        } else {
            remarkView.setText(remark);
            remarkView.setTextColor(Ui.TEXT);
        }
    }

    /** bio 有值才显示这一块，没有就整块隐藏（不留空白条） */
    private void renderBio() {
        if (bioBox == null) return;
        // Same whitespace rule as the remark: a bio of "  " hides the block.
        boolean has = bio != null && !bio.trim().isEmpty();
        bioBox.setVisibility(has ? View.VISIBLE : View.GONE);
        if (has && bioView != null) bioView.setText(bio);
    }

    /** 打开备注编辑弹窗；保存成功后回调里顺手把本页备注刷新 */
    private void openEditor() {
        // The callback assigns the saved text to the field before re-rendering, so a later
        // openEditor starts from the new remark.
        RemarkDialog.show(this, fid, nickname, remark, new RemarkDialog.OnSaved() {
            public void saved(String newRemark) {
                remark = newRemark;
                renderRemark();
            }
        });
    }

    private static String safe(String s) { return s == null ? "" : s; }

    /** 后台拉取好友资料，一次性刷新文本 + 头像 + 在线状态；失败就保留 extras 初值 */
    private void load() {
        // Fetches the full contacts map, then tries to attach the block list under the key
        // "_blocks" before returning it to ok.
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                Map<String, Object> r = Api.contacts(Session.token);
                // A failed blocks fetch leaves "_blocks" out, so the contacts refresh still
                // happens. In that case the session's block list decides.
                try { r.put("_blocks", Api.blocks(Session.token)); }
                catch (Exception ignored) { }
                return r;
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> r) {
                // Scans the friends array for the entry whose id equals fid and applies only that
                // one; if none matches, nothing on screen changes and the extras values remain.
                for (Object o : Json.arr(r.get("friends"))) {
                    Map<String, Object> m = Json.obj(o);
                    long id = Json.num(m.get("id"));
                    if (id != fid) continue;
                    String n = Json.str(m.get("nickname"));
                    // Only nickname keeps its old value when the server sends an empty one;
                    // username, remark, avatar and bio are overwritten even with "", so a remark
                    // cleared elsewhere disappears here.
                    if (!n.isEmpty()) nickname = n;
                    username = Json.str(m.get("username"));
                    remark   = Json.str(m.get("remark"));
                    avatar   = Json.str(m.get("avatar"));
                    bio      = Json.str(m.get("bio"));
                    boolean online = Json.bool(m.get("online"));
                    official = Json.bool(m.get("official"));
                    long lastSeen = Json.num(m.get("last_seen"));
                    // 同步黑名单快照
                    blocked = !r.containsKey("_blocks") && Session.blocked.contains(fid);
                    // When "_blocks" came back, blocked starts false and becomes true only if an
                    // entry's id equals fid; when it is absent, blocked is taken from
                    // Session.blocked.
                    for (Object bo : Json.arr(r.get("_blocks"))) {
                        long bid = Json.num(Json.obj(bo).get("id"));
                        if (bid == fid) { blocked = true; break; }
                    }
                    nickView.setText(nickname.isEmpty() ? "未知" : nickname);
                    userView.setText(username.isEmpty() ? "" : "ID " + username);
                    userView.setTextColor(official ? Ui.GOLD : 0xFFB2B2B2);
                    // Without a username the ID row falls back to the numeric fid, e.g. 1024;
                    // otherwise it shows the username formatted for official status, in gold for
                    // official accounts.
                    if (username.isEmpty()) {
                        idView.setText(String.valueOf(fid));
                    } else {
                        idView.setText(Ui.officialText(FriendInfoActivity.this, username, official, true));
                        idView.setTextColor(official ? Ui.GOLD : Ui.TEXT);
                    }
                    // Online wins; otherwise a positive last_seen shows "最后上线" with the formatted
                    // time, and 0 or less shows "离线".
                    if (seenView != null) {
                        String s = online ? "在线"
                            : lastSeen > 0 ? "最后上线 " + Ui.lastSeen(lastSeen) : "离线";
                        seenView.setText(s);
                        seenView.setTextColor(online ? Ui.GREEN : Ui.SUB);
                    }
                    renderAvatar();
                    renderRemark();
                    renderBio();
                    renderBlockButton();
                    // Stops after the first match, so a duplicate id later in the list is ignored.
                    break;
                }
            }
            // Failure is silent because the screen already shows the extras values.
            public void fail(String msg) { /* 静默：已经有首屏数据可以用 */ }
        });
    }

    /** 按 official / blocked 状态决定屏蔽按钮显隐 + 文案 + 颜色 */
    private void renderBlockButton() {
        if (blockBtn == null) return;
        // 官方账号或无效 id 不能屏蔽，直接隐藏
        if (official || fid <= 0) { blockBtn.setVisibility(View.GONE); return; }
        // Shown only for an ordinary friend with a valid id; the label and color flip between
        // unblock in green and block in red.
        blockBtn.setVisibility(View.VISIBLE);
        blockBtn.setText(blocked ? "取消屏蔽" : "屏蔽此人");
        blockBtn.setTextColor(blocked ? Ui.GREEN : Ui.RED);
    }

    /** 点屏蔽按钮：屏蔽前要弹确认；取消屏蔽直接做 */
    private void onToggleBlock() {
        // Same guard as the button's visibility.
        if (official || fid <= 0) return;
        // Unblocking runs at once; blocking needs the confirm dialog first.
        if (blocked) { doBlock(true); return; }
        new AlertDialog.Builder(this)
            .setTitle("屏蔽此人")
            .setMessage("屏蔽后不再接收对方的消息、朋友圈和来电，确定屏蔽？")
            .setPositiveButton("屏蔽", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { doBlock(false); }
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * unblock chooses Api.unblock or Api.block; the blocked flag and Session.blocked change only
     * in ok, so a failed request leaves both and the button as they were.
     */
    private void doBlock(final boolean unblock) {
        async(new Work<String>() {
            public String run() throws Exception {
                if (unblock) Api.unblock(Session.token, fid);
                else Api.block(Session.token, fid);
                return "";
            }
        }, new Done<String>() {
            public void ok(String s) {
                // The field is written before renderBlockButton so the button text matches the new
                // state.
                blocked = !unblock;
                // 同步进 Session 内存快照
                if (unblock) Session.blocked.remove(fid);
                else         Session.blocked.add(fid);
                renderBlockButton();
                Ui.toast(FriendInfoActivity.this,
                    unblock ? "已取消屏蔽" : "已屏蔽，对方消息不会再收到");
            }
            // On failure the server message is toasted and the blocked state stays unchanged.
            public void fail(String msg) { Ui.toast(FriendInfoActivity.this, msg); }
        });
    }
}
