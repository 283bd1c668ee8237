/*
 * Lists pending friend requests fetched when the screen opens and lets the user accept each one.
 * load replaces items with the server list and refreshes the adapter. The adapter builds every row
 * from the map at that position, showing avatar, nickname, message and an accept button. Accepting
 * calls the server with the request id and, on success, marks that same map as accepted so the row
 * keeps its state when redrawn.
 */
package com.prirelia.chat;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 新的朋友：待处理的好友申请。 */
public class RequestsActivity extends BaseActivity {

    /**
     * Raw JSON values from the server, each read as a map with Json.obj when its row is drawn.
     * load replaces the contents, and the accept callback changes a single entry.
     */
    private final List<Object> items = new ArrayList<Object>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.toolbar(this, "新的朋友", true, new Runnable() { public void run() { finish(); } }, null));

        ListView list = new ListView(this);
        list.setDivider(new ColorDrawable(Ui.LINE));
        list.setDividerHeight(1);
        list.setBackgroundColor(Ui.CARD);
        adapter = new BaseAdapter() {
            public int getCount() { return items.size(); }
            public Object getItem(int i) { return items.get(i); }
            // The position doubles as the id, since the entries carry no separate row id here.
            public long getItemId(int i) { return i; }
            // Builds a new row on every call from the request map, reading nickname, from_id,
            // avatar, message, accepted and id.
            public View getView(int pos, View convertView, ViewGroup parent) {
                final Map r = Json.obj(items.get(pos));
                LinearLayout row = Ui.row(RequestsActivity.this);
                row.setPadding(Ui.dp(RequestsActivity.this, 14), Ui.dp(RequestsActivity.this, 10),
                               Ui.dp(RequestsActivity.this, 14), Ui.dp(RequestsActivity.this, 10));
                row.setBackgroundColor(Ui.CARD);

                row.addView(Ui.avatarFor(RequestsActivity.this, Json.str(r.get("nickname")),
                        Json.num(r.get("from_id")), Json.str(r.get("avatar")), 44));

                LinearLayout mid = Ui.column(RequestsActivity.this);
                LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, -2, 1);
                mlp.leftMargin = Ui.dp(RequestsActivity.this, 12);
                row.addView(mid, mlp);
                mid.addView(Ui.text(RequestsActivity.this, Json.str(r.get("nickname")), 16, Ui.TEXT));
                // An empty message falls back to a default line.
                mid.addView(Ui.text(RequestsActivity.this, Json.str(r.get("message")).isEmpty()
                        ? "请求加你为好友" : Json.str(r.get("message")), 13, Ui.SUB));

                Button accept = new Button(RequestsActivity.this);
                accept.setText("接受");
                accept.setTextSize(13);
                accept.setTextColor(Color.WHITE);
                accept.setBackground(Ui.round(Ui.GREEN, 5, RequestsActivity.this));
                // An accepted request keeps its state in its item, so a rebuilt row shows it too.
                if (Json.bool(r.get("accepted"))) { accept.setEnabled(false); accept.setText("已添加"); }
                accept.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // The button is disabled before the request to block double taps, and
                        // enabled again on failure so the request can be retried.
                        v.setEnabled(false);
                        async(new Work<String>() {
                            public String run() throws Exception {
                                // The request is identified by its id field; from_id is used only
                                // for the avatar.
                                Api.acceptRequest(Session.token, Json.num(r.get("id")));
                                return "";
                            }
                        }, new Done<String>() {
                            // Success leaves the button disabled, and the label is set directly on
                            // it because the list is not refreshed here.
                            public void ok(String s) {
                                r.put("accepted", true);
                                Ui.toast(RequestsActivity.this, "已添加");
                                ((Button) v).setText("已添加");
                            }
                            public void fail(String error) { v.setEnabled(true); Ui.toast(RequestsActivity.this, error); }
                        });
                    }
                });
                row.addView(accept, Ui.lp(Ui.dp(RequestsActivity.this, 64), Ui.dp(RequestsActivity.this, 32)));
                return row;
            }
        };
        list.setAdapter(adapter);
        // Height 0 with weight 1 lets the list fill the space under the toolbar.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // Called only here, so accepted requests stay in the list, marked, until the screen is
        // opened again.
        load();
    }

    private void load() {
        async(new Work<List<Object>>() {
            public List<Object> run() throws Exception { return Api.friendRequests(Session.token); }
        }, new Done<List<Object>>() {
            public void ok(List<Object> result) {
                // Clearing before addAll replaces the list instead of appending. An empty result
                // leaves an empty list and shows a toast.
                items.clear();
                items.addAll(result);
                adapter.notifyDataSetChanged();
                if (items.isEmpty()) Ui.toast(RequestsActivity.this, "没有新的好友请求");
            }
            public void fail(String error) { Ui.toast(RequestsActivity.this, error); }
        });
    }
}
