/*
 * Drives group creation and group management through the UI, and checks each result against a live
 * server reached with Api. Each test sets up accounts and friendships by API calls and opens
 * GroupNewActivity or GroupInfoActivity under Robolectric. It then acts on views found by their
 * text and reads the group back with Api.groupMembers. memberIds and sorted put ids in ascending
 * order, so member lists compare equal whatever order the server returns them in. Any step that
 * needs data a screen fetches first waits for it with waitFor.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: create a group (GroupNewActivity) and manage it (GroupInfoActivity). */
public class GroupsTest extends AppTestBase {

    /** A third account that becomes a friend of the logged-in first one. */
    private static Map<String, Object> friendOf(Map<String, Object> me, String nick) throws Exception {
        // The new account sends the request and me accepts it. Taking index 0 of me's pending
        // requests assumes this request is the first one listed.
        Map<String, Object> o = newUser(nick);
        Api.requestFriend(token(o), id(me));
        Api.acceptRequest(token(me), Json.num(Json.obj(Api.friendRequests(token(me)).get(0)).get("id")));
        return o;
    }

    /**
     * Returns the group's member ids in ascending order, so a comparison with sorted(...) does not
     * depend on the order the server lists members in.
     */
    private static List<Long> memberIds(Map<String, Object> me, long conv) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Object m : Json.arr(Api.groupMembers(token(me), conv).get("members"))) ids.add(Json.num(Json.obj(m).get("id")));
        Collections.sort(ids);
        return ids;
    }

    /**
     * Arrays.asList is fixed-size but backed by the varargs array, so sorting it in place works;
     * for example, sorted(9L, 3L) gives [3, 9].
     */
    private static List<Long> sorted(Long... ids) { List<Long> l = Arrays.asList(ids); Collections.sort(l); return l; }

    /**
     * Returns the decor view only once the named friend's row has appeared, since the friend list
     * is filled after setup rather than during it.
     */
    private View groupNew(String friend) {
        View root = Robolectric.buildActivity(GroupNewActivity.class).setup().get().getWindow().getDecorView();
        waitFor("friends listed", () -> findOrNull(root, friend) != null);
        return root;
    }

    /**
     * Picking two friends makes the button read 创建群聊（2）, counting the picks only. With the creator
     * the group then has three members, and the typed name is the one the server stores.
     */
    @Test public void createGroupWithPickedFriendsAndName() throws Exception {
        List<Map<String, Object>> p = friends("群主", "成员乙");
        Map<String, Object> me = p.get(0), c = friendOf(me, "成员丙");
        View root = groupNew("成员丙");
        click(find(root, "成员乙"));
        click(find(root, "成员丙"));
        ((EditText) find(root, "群聊名称（留空自动生成）")).setText("周末爬山");
        click(find(root, "创建群聊（2）"));
        // Creating the group starts ChatActivity with the new conversation id as conv_id; 0 is the
        // default if the extra is missing, which would make the server lookups below fail.
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        long conv = chat.getLongExtra("conv_id", 0);
        assertEquals("周末爬山", Json.str(Api.groupMembers(token(me), conv).get("name")));
        assertEquals(sorted(id(me), id(p.get(1)), id(c)), memberIds(me, conv));

        // The chat screen's 群信息 button must start GroupInfoActivity for that same conversation id.
        View chatRoot = Robolectric.buildActivity(ChatActivity.class, chat).setup().get().getWindow().getDecorView();
        click(find(chatRoot, "群信息"));
        Intent info = nextStarted();
        assertEquals(GroupInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(conv, info.getLongExtra(GroupInfoActivity.EXTRA_CONV, 0));
    }

    /** A finger's tap on the screen where the view is. */
    private static void tap(View root, View v) {
        // Takes the view's centre in window coordinates and sends a down and then an up 50 ms
        // later through the root. The event therefore goes through normal hit-testing to whatever
        // view lies under that point, rather than calling the view's click handler.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * With nothing picked, creating shows a toast and starts nothing. After one friend is picked
     * and the name is left empty, the group's stored name is that member's nickname, 阿乙.
     */
    @Test public void createRefusesNoPickAndNamesUnnamedGroupAfterMembers() throws Exception {
        List<Map<String, Object>> p = friends("群主", "阿乙");
        View root = groupNew("阿乙");
        click(find(root, "创建群聊"));
        assertEquals("请至少选择一位好友", lastToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Tapping this child at index 2 of the row marks the friend as picked, which the button
        // label 创建群聊（1） then confirms.
        tap(root, ((ViewGroup) find(root, "阿乙").getParent()).getChildAt(2));   // the check box itself
        click(find(root, "创建群聊（1）"));
        long conv = nextStarted().getLongExtra("conv_id", 0);
        assertEquals("阿乙", Json.str(Api.groupMembers(token(p.get(0)), conv).get("name")));
    }

    /**
     * Starts from a group made by API with the creator and 阿乙, then renames it, removes 阿乙 and
     * invites 阿丙 through GroupInfoActivity. The 群成员（n） header count tracks each change.
     */
    @Test public void groupInfoRenameKickInvite() throws Exception {
        List<Map<String, Object>> p = friends("群主", "阿乙");
        Map<String, Object> me = p.get(0), b = p.get(1), c = friendOf(me, "阿丙");
        long conv = Api.createGroup(token(me), "旧群名", Collections.singletonList(id(b)));
        Intent in = new Intent(app, GroupInfoActivity.class).putExtra(GroupInfoActivity.EXTRA_CONV, conv);
        View root = Robolectric.buildActivity(GroupInfoActivity.class, in).setup().get().getWindow().getDecorView();
        waitFor("members", () -> findOrNull(root, "群成员（2）") != null);

        // Tapping the current name opens the rename dialog, and saveDialog confirms it with the
        // new text. The header must show the new name before the server is checked.
        click(find(root, "旧群名"));
        saveDialog("新群名");
        waitFor("renamed", () -> findOrNull(root, "新群名") != null);
        assertEquals("新群名", Json.str(Api.groupMembers(token(me), conv).get("name")));

        // find takes the first 移出 button, and the expected member list shows that it removes 阿乙
        // and leaves the creator.
        click(find(root, "移出"));
        saveDialog(null);
        waitFor("kicked", () -> findOrNull(root, "群成员（1）") != null);
        assertEquals(sorted(id(me)), memberIds(me, conv));

        click(find(root, "＋ 添加成员"));
        // The invite dialog is recognised by its title. 阿丙 is picked by its position among the
        // dialog's items, since 阿丙 is a friend who is not yet a member.
        waitFor("invite dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "添加成员".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf("阿丙"));
        saveDialog(null);
        waitFor("invited", () -> findOrNull(root, "群成员（2）") != null);
        assertEquals(sorted(id(me), id(c)), memberIds(me, conv));
    }

    /**
     * A whitespace-only name is confirmed, then the invite button is tapped. The only friend is
     * already a member, so the toast 没有可添加的好友 is awaited. Finally the test checks that no 群名不能为空
     * toast appeared and the name on the server is still 原名.
     */
    @Test public void groupInfoIgnoresBlankNameAndHasNoOneToInvite() throws Exception {
        List<Map<String, Object>> p = friends("群主", "阿乙");
        long conv = Api.createGroup(token(p.get(0)), "原名", Collections.singletonList(id(p.get(1))));
        Intent in = new Intent(app, GroupInfoActivity.class).putExtra(GroupInfoActivity.EXTRA_CONV, conv);
        View root = Robolectric.buildActivity(GroupInfoActivity.class, in).setup().get().getWindow().getDecorView();
        waitFor("members", () -> findOrNull(root, "原名") != null);
        click(find(root, "原名"));
        saveDialog("   ");
        click(find(root, "＋ 添加成员"));
        waitFor("nobody to invite", () -> lastToast().equals("没有可添加的好友"));
        assertFalse("a blank name is not sent", ShadowToast.showedToast("群名不能为空"));
        assertEquals("原名", Json.str(Api.groupMembers(token(p.get(0)), conv).get("name")));
    }
}
