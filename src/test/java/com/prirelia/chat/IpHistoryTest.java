/*
 * Checks that IpHistoryActivity, started with a user's uid and name, shows a header with the
 * current IP and a list row per login whose text begins with the IP and today's date.
 */
package com.prirelia.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** Job 11: IpHistoryActivity, opened with uid and name, lists that user's login IPs. */
public class IpHistoryTest extends AppTestBase {

    @Test public void showsTheUsersLoginIps() throws Exception {
        Map<String, Object> u = newUser("小周");
        String account = Json.str(Json.obj(u.get("user")).get("username"));
        // Logging in again with the account's pw-prefixed password records a login from this
        // machine and gives the session for it.
        loginAs(Api.login(account, "pw" + account));
        Intent in = new Intent(app, IpHistoryActivity.class).putExtra("uid", id(u)).putExtra("name", "小周");
        Activity a = Robolectric.buildActivity(IpHistoryActivity.class, in).setup().get();
        waitFor("the history", () -> screen(a).contains("小周 · 最近 30 天 · 共 "));
        String tip = screen(a);
        assertTrue(tip, tip.contains("当前 IP：127.0.0.1"));
        // The text view is climbed up to the ListView's direct child, so the whole row's texts are
        // compared.
        View row = find(a.getWindow().getDecorView(), "127.0.0.1");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        assertTrue(texts(row), texts(row).startsWith("127.0.0.1\n" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }
}
