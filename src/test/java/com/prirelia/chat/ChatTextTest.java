/*
 * Drives ChatActivity under Robolectric against a live Api, opened with the same conv_id and title
 * extras MainActivity passes. Each test starts from two friends sharing one direct conversation,
 * seeds messages through Api as either side, then acts on the screen and checks both the rendered
 * text and the server's copy. The features covered are history, sending, live delivery, read
 * receipts, presence and typing, the long-press menu, the chat menu, the emoji panel and the
 * offline outbox. Tests that need live pushes call connect before opening the screen.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3, text side: the chat screen opened as MainActivity opens it (conv_id + title). */
public class ChatTextTest extends AppTestBase {
    private Map<String, Object> me, peer;
    private long conv;
    private ActivityController<ChatActivity> ctl;

    /**
     * Runs before every test. The two users come back in the order given, so me is the first and
     * peer the second, and conv is the direct conversation every helper and test uses.
     */
    @Before public void twoFriends() throws Exception {
        List<Map<String, Object>> f = friends("甲", "乙");
        me = f.get(0); peer = f.get(1);
        conv = Api.openDirect(token(me), id(peer));
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is kept in ctl
     * so a later test can pause and resume this same instance.
     */
    private ChatActivity open() {
        Intent i = new Intent(app, ChatActivity.class).putExtra("conv_id", conv).putExtra("title", "乙");
        ctl = Robolectric.buildActivity(ChatActivity.class, i).setup();
        return ctl.get();
    }

    /**
     * Returns only after the given text has rendered, so later long-presses and assertions don't
     * race the initial history load.
     */
    private ChatActivity openShowing(String text) {
        ChatActivity a = open();
        waitFor(text, () -> screen(a).contains(text));
        return a;
    }

    /**
     * Waits for Session to report the socket connected, so pushes sent after this point reach an
     * open screen.
     */
    private void connect() {
        Session.connect();
        waitFor("socket", Session::connected);
    }

    /**
     * Posts a text message as who and returns the server id from the response's message object.
     * The client key "t" plus nanoTime differs on each call, so two sends never share one.
     */
    private long say(Map<String, Object> who, String text) throws Exception {
        return Json.num(Json.obj(Api.send(token(who), conv, "text", text, "{}", "t" + System.nanoTime()).get("message")).get("id"));
    }

    /**
     * Fetches the conversation as who sees it, from offset 0, and returns the final element, or
     * Json.obj of null when the list is empty.
     */
    private Map<String, Object> lastOf(Map<String, Object> who, long c) throws Exception {
        List<Object> ms = Api.messages(token(who), c, 0);
        return Json.obj(ms.isEmpty() ? null : ms.get(ms.size() - 1));
    }

    /**
     * Any failure yields "", so this can be polled inside waitFor while a message is still in
     * flight.
     */
    private String lastText(Map<String, Object> who, long c) {
        try { return Json.str(lastOf(who, c).get("content")); } catch (Exception e) { return ""; }
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree holds
     * none. On the chat screen this is the message box.
     */
    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Fills the message box, then taps the view labelled "发送", the send button.
     */
    private static void type(ChatActivity a, String text) {
        input(a.getWindow().getDecorView()).setText(text);
        click(find(a.getWindow().getDecorView(), "发送"));
    }

    /**
     * The matched view is a text inside the message row. Climbing its parents reaches the first
     * ancestor that takes long clicks, which opens the message menu, and idle lets that dialog
     * show.
     */
    private static void longPress(ChatActivity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        idle();
    }

    /**
     * Clicks an item in the most recently shown AlertDialog by its exact label. If the label is
     * missing, the assertion message lists every item the menu offered.
     */
    private static void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int i = Arrays.asList(shadowOf(d).getItems()).indexOf(item);
        assertTrue(item + " in " + Arrays.toString(shadowOf(d).getItems()), i >= 0);
        shadowOf(d).clickOnItem(i);
        idle();
    }

    /** The chat menu (the icon at the toolbar's right end). */
    private static void chatMenu(ChatActivity a) {
        // Relies on the "toolbar" tag and on child order: the toolbar's last child is the actions
        // group, and that group's last child is the menu icon. Reordering either breaks this
        // lookup.
        ViewGroup bar = a.getWindow().getDecorView().findViewWithTag("toolbar");
        ViewGroup actions = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        click(actions.getChildAt(actions.getChildCount() - 1));
    }

    @Test public void historyShowsMessagesSentBeforeOpening() throws Exception {
        say(peer, "早上好");
        say(me, "在吗");
        // Waits on the peer's message only. Both messages were sent before opening, so the own one
        // must come from the same history load.
        ChatActivity a = openShowing("早上好");
        assertTrue(screen(a).contains("在吗"));
    }

    @Test public void typedTextIsSentToThePeer() throws Exception {
        ChatActivity a = open();
        type(a, "你好呀");
        waitFor("peer holds it", () -> "你好呀".equals(lastText(peer, conv)));
        waitFor("shown", () -> screen(a).contains("你好呀"));
    }

    @Test public void incomingMessageShowsWhileOpen() throws Exception {
        connect();
        say(peer, "旧消息");
        ChatActivity a = openShowing("旧消息");
        // Sent after history has rendered, so it can only reach the screen through the socket
        // push.
        say(peer, "新消息来了");
        waitFor("live message", () -> screen(a).contains("新消息来了"));
    }

    @Test public void readReceiptTurnsUnreadIntoRead() throws Exception {
        connect();
        // me's own message starts unread. The peer's read call up to this id should flip the label
        // to read.
        long id = say(me, "看到了吗");
        ChatActivity a = openShowing("看到了吗");
        waitFor("未读", () -> screen(a).contains("未读"));
        Api.read(token(peer), conv, id);
        waitFor("已读", () -> screen(a).contains("已读"));
    }

    @Test public void presenceAndTypingLine() throws Exception {
        connect();
        ChatActivity a = openShowing("最后上线 刚刚");
        // A second socket, logged in as peer, makes peer online. Its listener ignores every event.
        Ws ws = new Ws(Api.wsUrl(token(peer)), new Ws.Listener() {
            public void onOpen() {} public void onText(String t) {} public void onClose(String r) {}
        });
        ws.connect();
        waitFor("在线", () -> ws.isOpen() && screen(a).contains("在线"));
        // A raw typing frame for this conversation, in the shape the server relays to the other
        // side.
        ws.send("{\"t\":\"typing\",\"conv_id\":" + conv + "}");
        waitFor("typing", () -> screen(a).contains("对方正在输入…"));
        ws.close();
        // The real sleep lets wall-clock time pass, and idling the main looper by the same 2600 ms
        // runs the posted callbacks. Together they outlast the 2.5 s typing line before the check.
        Thread.sleep(2600); // the typing line lasts 2.5 s
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        // Closing peer's socket makes peer offline, so the status line returns to the last-seen
        // text.
        waitFor("offline", () -> screen(a).contains("最后上线 刚刚"));
        assertFalse(screen(a).contains("对方正在输入…"));
    }

    @Test public void quoteAndCopyAMessage() throws Exception {
        say(peer, "原话");
        ChatActivity a = openShowing("原话");
        longPress(a, "原话");
        pick("复制");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("原话", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", lastToast());

        longPress(a, "原话");
        // The quote banner above the input uses the title "乙" passed in open, followed by the
        // quoted content.
        pick("引用");
        assertTrue(screen(a).contains("引用 乙：原话"));
        type(a, "回你");
        waitFor("quoted reply at peer", () -> "回你".equals(lastText(peer, conv)));
        // The quote travels in the message's meta object under "quote", carrying the quoted
        // content.
        Map<String, Object> q = Json.obj(Json.obj(lastOf(peer, conv).get("meta")).get("quote"));
        assertEquals("原话", Json.str(q.get("content")));
        waitFor("quote shown", () -> screen(a).contains("乙：原话"));
        // After sending, the banner with its "引用" prefix is gone, while the sent reply still shows
        // the quoted line.
        assertFalse(screen(a).contains("引用 乙：原话"));
    }

    @Test public void forwardToAnotherConversation() throws Exception {
        // A third user befriended through request and accept gives me a second direct conversation
        // to forward into.
        Map<String, Object> third = newUser("丙");
        Api.requestFriend(token(me), id(third));
        Api.acceptRequest(token(third), Json.num(Json.obj(Api.friendRequests(token(third)).get(0)).get("id")));
        long other = Api.openDirect(token(me), id(third));
        say(peer, "转给丙看");
        ChatActivity a = openShowing("转给丙看");
        longPress(a, "转给丙看");
        pick("转发");
        // Waits for the second dialog, the target picker, so pick reads its items and not the
        // message menu's.
        waitFor("target list", () -> "转发给…".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        pick("丙");
        waitFor("forwarded", () -> lastToast().equals("已转发给 丙"));
        assertEquals("转给丙看", lastText(third, other));
    }

    @Test public void recallOwnMessage() throws Exception {
        long id = say(me, "说错了");
        ChatActivity a = openShowing("说错了");
        longPress(a, "说错了");
        pick("撤回");
        waitFor("recalled", () -> screen(a).contains("你撤回了一条消息"));
        assertFalse(screen(a).contains("说错了"));
        // The recalled message keeps its id on the peer's side, with a revoked value above zero.
        assertTrue(Json.num(lastOf(peer, conv).get("revoked")) > 0);
        assertEquals(id, Json.num(lastOf(peer, conv).get("id")));
    }

    @Test public void clearMineThenBoth() throws Exception {
        say(peer, "第一句");
        ChatActivity a = openShowing("第一句");
        chatMenu(a);
        pick("仅清空我这边");
        // Choosing a clear option opens a confirmation, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("cleared here", () -> lastToast().equals("已清空"));
        assertFalse(screen(a).contains("第一句"));
        // After clearing only its own side, me's server history is empty while the peer's still
        // holds the message.
        assertTrue(Api.messages(token(me), conv, 0).isEmpty());
        assertEquals("第一句", lastText(peer, conv));

        chatMenu(a);
        pick("双方都清空（对方那边也会清空）");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exceptions count as not yet cleared, so polling keeps retrying.
        waitFor("cleared both", () -> { try { return Api.messages(token(peer), conv, 0).isEmpty(); } catch (Exception e) { return false; } });
    }

    @Test public void blockFromChatMenu() throws Exception {
        ChatActivity a = open();
        // Each attempt opens the menu and dismisses it again when blocking isn't offered yet. The
        // dialog left open on success is the one pick then uses.
        waitFor("block offered", () -> { chatMenu(a); AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (Arrays.asList(shadowOf(d).getItems()).contains("屏蔽此人")) return true; d.dismiss(); return false; });
        pick("屏蔽此人");
        waitFor("blocked", () -> lastToast().startsWith("已屏蔽"));
        boolean found = false;
        // Scans the whole block list for the peer's id.
        for (Object o : Api.blocks(token(me))) found |= Json.num(Json.obj(o).get("id")) == id(peer);
        assertTrue(found);
    }

    @Test public void emojiPanelInsertsAndSends() throws Exception {
        ChatActivity a = open();
        View root = a.getWindow().getDecorView();
        // The smiley button toggles the emoji panel, whose heading is "表情".
        click(find(root, "😊"));
        assertTrue(screen(a).contains("表情"));
        click(find(root, "😎"));
        assertEquals("😎", input(root).getText().toString());
        // Back closes the panel. Reopening it after one pick shows the recently-used section.
        a.onBackPressed();
        click(find(root, "😊"));
        assertTrue(screen(a).contains("最近使用"));
        a.onBackPressed();
        // The input still holds the picked emoji, so send posts it as the whole message.
        click(find(root, "发送"));
        waitFor("emoji at peer", () -> "😎".equals(lastText(peer, conv)));
    }

    @Test public void offlineTextIsQueuedAndSentOnReturn() throws Exception {
        // Reaches Http's static BASES array by reflection. It is edited in place so Http sees the
        // change, and the clone in saved is used to restore it.
        Field f = Http.class.getDeclaredField("BASES");
        f.setAccessible(true);
        String[] bases = (String[]) f.get(null), saved = bases.clone();
        say(peer, "先来一句");
        ChatActivity a = openShowing("先来一句");
        try {
            // Every base points at port 1 on loopback, so each request fails to connect. resetBase
            // makes Http choose again from the edited array.
            Arrays.fill(bases, "http://127.0.0.1:1");
            Http.resetBase();
            type(a, "稍后发出");
            waitFor("queued", () -> screen(a).contains("待发送"));
            // Exactly one pending entry sits in the local outbox.
            assertEquals(1, Store.outbox(app).size());
        } finally {
            // Restores the bases even when an assertion fails, so later tests get a working
            // network.
            System.arraycopy(saved, 0, bases, 0, bases.length);
            Http.resetBase();
        }
        // Pausing and resuming the same activity is what flushes the outbox, and the toast
        // confirms that the queued message went out.
        ctl.pause().resume();
        waitFor("sent", () -> lastToast().equals("离线消息已发出"));
        assertFalse(screen(a).contains("待发送"));
        assertTrue(Store.outbox(app).isEmpty());
        assertEquals("稍后发出", lastText(peer, conv));
    }
}
