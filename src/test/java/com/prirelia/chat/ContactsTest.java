/*
 * Checks the contacts tab of MainActivity against a live Api: the friends list and remark editing,
 * a tap on a friend's name versus a tap on its row, the header entries, and the offline cache.
 * contactsTab opens a fresh MainActivity, switches to the tab, waits for the named friend and
 * empties the started-activity queue. After that, getNextStartedActivity and nextStarted see only
 * intents caused by the test's own taps. tapRow makes the list-level row tap that a click on a
 * child view would not.
 */
package com.prirelia.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts tab (job 4): the friends list, the remark editor and opening a direct chat. */
public class ContactsTest extends AppTestBase {

    private View contactsTab(String friend) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        click(find(root, "通讯录"));
        waitFor("friend " + friend + " listed", () -> findOrNull(root, friend) != null);
        // Discards every intent queued so far, such as the notification permission request, so
        // later checks start from an empty queue.
        while (shadowOf(app).getNextStartedActivity() != null) { } // the notification permission request
        return root;
    }

    @Test public void longPressFriendSavesRemarkForListAndServer() throws Exception {
        List<Map<String, Object>> p = friends("我", "小红");
        View root = contactsTab("小红");
        ((View) find(root, "小红").getParent()).performLongClick();
        // The long-press on the name's parent opens the remark editor, and the saved remark spans
        // two lines.
        saveDialog("同事 张三\n电话 123");
        // The list shows the remark first, with the friend's name after it in full-width
        // parentheses.
        waitFor("remark in the list", () -> findOrNull(root, "同事 张三（小红）") != null);
        Map<String, Object> f = Json.obj(Json.arr(Api.contacts(token(p.get(0))).get("friends")).get(0));
        // The server keeps the remark's newline intact.
        assertEquals("同事 张三\n电话 123", Json.str(f.get("remark")));
    }

    @Test public void tapFriendOpensInfoAndRowOpensDirectChat() throws Exception {
        List<Map<String, Object>> p = friends("我", "小明");
        View root = contactsTab("小明");
        View name = find(root, "小明");
        // A tap on the name itself opens the friend's info screen with their id.
        click(name);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(id(p.get(1)), info.getLongExtra(FriendInfoActivity.EXTRA_ID, 0));

        tapRow(name);
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Opening the direct chat from the peer's side must return the same conversation id that
        // the row passed.
        assertEquals(Api.openDirect(token(p.get(1)), id(p.get(0))), chat.getLongExtra("conv_id", 0));
    }

    /** Offline with no conversations, the cached friends and requests show once each. */
    @Test public void offlineListShowsTheCachedContactsOnce() throws Exception {
        List<Map<String, Object>> p = friends("我", "小芳");
        // A stranger's request gives exactly one pending request for the cache to hold.
        Api.requestFriend(token(newUser("路人")), id(p.get(0)));
        // The first online visit fills the local contacts cache that the offline visit reads.
        contactsTab("小芳");
        waitFor("the contacts cache", () -> Json.arr(Store.contacts(app).get("requests")).size() == 1);
        offline(() -> {
            View root = contactsTab("小芳");
            waitFor("the offline notice", () -> lastToast().equals("网络不可用，显示本地记录"));
            // Splits every text on screen into lines and counts the friend's name, which must
            // appear exactly once.
            assertEquals(1, Collections.frequency(Arrays.asList(texts(root).split("\n")), "小芳"));
            assertTrue(texts((View) find(root, "新的朋友").getParent()).endsWith("新的朋友\n1\n"));
        });
    }

    @Test public void headerEntriesOpenAddFriendRequestsAndNewGroup() throws Exception {
        List<Map<String, Object>> p = friends("我", "小刚");
        View root = contactsTab("小刚");
        Api.requestFriend(token(newUser("路人")), id(p.get(0)));
        // The request arrives after the tab opened, so the header count must update without
        // reopening.
        waitFor("the new request counted live", () -> texts((View) find(root, "新的朋友").getParent()).endsWith("新的朋友\n1\n"));
        click(find(root, "＋"));
        assertEquals(AddFriendActivity.class.getName(), nextStarted().getComponent().getClassName());
        tapRow(find(root, "新的朋友"));
        assertEquals(RequestsActivity.class.getName(), nextStarted().getComponent().getClassName());
        tapRow(find(root, "发起群聊"));
        assertEquals(GroupNewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Taps the list row that holds the view (the row itself, outside its own clickable parts). */
    private static void tapRow(View inRow) {
        // Climbs from the inner view to the ListView's direct child. performItemClick with that
        // row's position and id goes through the list's item-click listener, not any child's own
        // click handler.
        View row = inRow;
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView lv = (ListView) row.getParent();
        int pos = lv.getPositionForView(row);
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
        idle();
    }
}
