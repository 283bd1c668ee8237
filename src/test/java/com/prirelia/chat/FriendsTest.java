/*
 * Exercises the friend screens: searching and adding, accepting requests, and a friend's info
 * page. Each activity is built directly with Robolectric after users and relations are set up
 * through Api. Every screen action is then checked against the server. hasFriend scans a user's
 * contacts for an id, and account reads the username nested under "user" in a newUser result.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: add friend (search, request), friend requests (accept), friend info. */
public class FriendsTest extends AppTestBase {

    private static String account(Map<String, Object> u) { return Json.str(Json.obj(u.get("user")).get("username")); }

    /**
     * A linear scan of the friends array that returns false when it is empty.
     */
    private static boolean hasFriend(Map<String, Object> me, long other) throws Exception {
        for (Object f : Json.arr(Api.contacts(token(me)).get("friends")))
            if (Json.num(Json.obj(f).get("id")) == other) return true;
        return false;
    }

    /** Types the query on AddFriendActivity and taps the "搜索：…" line. */
    private static void search(View root, String q) {
        ((EditText) find(root, "搜索账号或昵称")).setText(q);
        // The offered search line shows the trimmed query, so its label is built the same way.
        click(find(root, "搜索：" + q.trim()));
    }

    @Test public void searchAccountAndSendRequest() throws Exception {
        Map<String, Object> me = newUser("阿甲"), other = newUser("阿乙");
        loginAs(me);
        View root = Robolectric.buildActivity(AddFriendActivity.class).setup().get().getWindow().getDecorView();
        search(root, account(other));
        waitFor("search result", () -> findOrNull(root, "阿乙") != null);
        click(find(root, "添加"));
        waitFor("request sent", () -> lastToast().equals("已添加为好友"));
        // The request is checked at the receiver: exactly one incoming request, with from_id equal
        // to me's id.
        List<Object> incoming = Api.friendRequests(token(other));
        assertEquals(1, incoming.size());
        assertEquals(id(me), Json.num(Json.obj(incoming.get(0)).get("from_id")));
    }

    @Test public void addFriendRefusesBlankShowsNotFoundAndKnownFriend() throws Exception {
        List<Map<String, Object>> p = friends("阿丙", "阿丁");
        View root = Robolectric.buildActivity(AddFriendActivity.class).setup().get().getWindow().getDecorView();
        ((EditText) find(root, "搜索账号或昵称")).setText("   ");
        // A query of spaces only offers no search line at all.
        assertNull("blank query offers no search", findOrNull(root, "搜索："));
        // The nanoTime suffix makes a name that no user holds.
        search(root, "查无此人" + System.nanoTime());
        waitFor("not-found toast", () -> lastToast().equals("没有找到这个人"));
        search(root, account(p.get(1)));
        waitFor("friend marked", () -> findOrNull(root, "已是好友") != null);
        // For an existing friend, the result shows the already-friends mark and no add button.
        assertNull(findOrNull(root, "添加"));
    }

    @Test public void acceptRequestMakesBothFriends() throws Exception {
        Map<String, Object> me = newUser("阿戊"), other = newUser("阿己");
        Api.requestFriend(token(other), id(me));
        loginAs(me);
        View root = Robolectric.buildActivity(RequestsActivity.class).setup().get().getWindow().getDecorView();
        waitFor("request listed", () -> findOrNull(root, "阿己") != null && findOrNull(root, "接受") != null);
        click(find(root, "接受"));
        waitFor("accepted", () -> lastToast().equals("已添加"));
        // the row built again, as when it scrolls back into view, still shows it accepted
        ListView list = (ListView) find(root, "阿己").getParent().getParent().getParent();
        // getView with a null convertView builds a new row from the adapter's data. A disabled
        // button here shows that the accepted state lives in that data, not only on the row that
        // was tapped.
        Button again = (Button) findOrNull(list.getAdapter().getView(0, null, list), "已添加");
        assertFalse(again.isEnabled());
        assertTrue(hasFriend(me, id(other)));
        assertTrue(hasFriend(other, id(me)));
    }

    @Test public void friendInfoMessageCallRemarkBlockAvatar() throws Exception {
        List<Map<String, Object>> p = friends("阿庚", "小辛");
        Map<String, Object> me = p.get(0), f = p.get(1);
        // Uploads three bytes as an image and sets the returned url as the friend's avatar.
        String url = Api.upload(token(f), "image", new byte[]{1, 2, 3}, "a.jpg", "image/jpeg", null);
        Map<String, Object> avatar = new java.util.HashMap<>();
        avatar.put("avatar", url);
        Api.patchMe(token(f), avatar);
        Intent in = new Intent(app, FriendInfoActivity.class)
                .putExtra(FriendInfoActivity.EXTRA_ID, id(f)).putExtra(FriendInfoActivity.EXTRA_NAME, "小辛");
        Activity a = Robolectric.buildActivity(FriendInfoActivity.class, in).setup().get();
        View root = a.getWindow().getDecorView();
        // The block entry appears only once the profile has loaded, which the later taps need.
        waitFor("profile loaded", () -> findOrNull(root, "屏蔽此人") != null);

        click(find(root, "发送信息"));
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opened from the info page must be the same conversation that openDirect returns
        // from the friend's side.
        assertEquals(Api.openDirect(token(f), id(me)), chat.getLongExtra("conv_id", 0));

        click(find(root, "视频通话"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(id(f), call.getLongExtra(CallActivity.EXTRA_PEER_UID, 0));
        // The video-call button starts CallActivity with the friend's id and the video flag set.
        assertTrue(call.getBooleanExtra(CallActivity.EXTRA_VIDEO, false));

        // Clicks the view found by this single character, which opens the image viewer on the
        // uploaded avatar's url.
        click(find(root, "小"));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("url"));

        click(find(root, "编辑备注"));
        saveDialog("老同学");
        waitFor("remark shown", () -> findOrNull(root, "老同学") != null);
        assertEquals("老同学", Json.str(Json.obj(Json.arr(Api.contacts(token(me)).get("friends")).get(0)).get("remark")));

        click(find(root, "屏蔽此人"));
        // Confirms the block dialog without entering any text.
        saveDialog(null);
        waitFor("blocked", () -> findOrNull(root, "取消屏蔽") != null);
        assertEquals(id(f), Json.num(Json.obj(Api.blocks(token(me)).get(0)).get("id")));
    }

    @Test public void friendInfoRefusesSecondCall() throws Exception {
        List<Map<String, Object>> p = friends("阿壬", "阿癸");
        Intent in = new Intent(app, FriendInfoActivity.class).putExtra(FriendInfoActivity.EXTRA_ID, id(p.get(1)));
        View root = Robolectric.buildActivity(FriendInfoActivity.class, in).setup().get().getWindow().getDecorView();
        // Marks a call as active on the shared CallManager. The finally block clears it again so
        // later tests start with no call active.
        CallManager.get().active = true;
        try {
            click(find(root, "语音通话"));
            assertEquals("当前正在通话中", lastToast());
            // No activity was started after the refused tap.
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally { CallManager.get().active = false; }
    }
}
