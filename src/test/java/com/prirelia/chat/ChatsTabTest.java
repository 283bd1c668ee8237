package com.prirelia.chat;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** Job 2: the Chats tab lists conversations with last message, time and unread count, and shows the local cache offline. */
public class ChatsTabTest extends AppTestBase {

    /** All a conversation row shows, found by one of its texts; "" while no row shows it. */
    private static String row(Activity a, String text) {
        View v = findOrNull(a.getWindow().getDecorView(), text);
        while (v != null && !(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v == null ? "" : texts(v);
    }

    @Test public void listShowsPreviewTimeAndUnreadAndTheCacheOffline() throws Exception {
        List<Map<String, Object>> ab = friends("阿明", "小红");
        String tb = token(ab.get(1));
        long cid = Api.openDirect(tb, id(ab.get(0)));
        Api.send(tb, cid, "text", "在吗", null, "c1");
        Map<String, Object> last = Json.obj(Api.send(tb, cid, "text", "晚上一起吃饭", null, "c2").get("message"));
        String expected = "小红\n晚上一起吃饭\n" + MainActivity.fmtListTime(Json.num(last.get("created_at"))) + "\n2\n";

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the conversation row", () -> row(main, "晚上一起吃饭").endsWith(expected));
        waitFor("the local cache", () -> !Store.conversations(app).isEmpty());

        offline(() -> {
            Activity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("the offline notice", () -> lastToast().equals("网络不可用，显示本地记录"));
            assertTrue(row(offline, "晚上一起吃饭").endsWith(expected));
        });
    }
}
