/*
 * Builds a user search screen. Typing only shows or hides a "搜索：<text>" row, and tapping that row
 * runs the search. search() calls Api.search on a background task and, on success, replaces the
 * shared results list and notifies the adapter, which builds one row per result. Each row shows an
 * avatar, nickname and ID line, then either an "already friends" label or an add button. The add
 * button sends a friend request and updates itself before the reply arrives.
 */
package com.prirelia.chat;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddFriendActivity extends BaseActivity {
    private EditText query;
    private TextView searchHint;
    /**
     * Raw values from Api.search; getView reads each one as a JSON map. Only search's success
     * callback writes this list.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Assigned in onCreate; search() calls notifyDataSetChanged on it, which works only because
     * search is reachable only from the hint row built in onCreate.
     */
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.toolbar(this, "添加朋友", true, new Runnable() { public void run() { finish(); } }, null));

        LinearLayout searchBar = Ui.column(this);
        searchBar.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 4));
        searchBar.setBackgroundColor(Ui.BG);
        query = new EditText(this);
        query.setHint("搜索账号或昵称");
        query.setTextSize(15);
        query.setSingleLine(true);
        query.setBackground(Ui.round(Ui.CARD, 6, this));
        query.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        searchBar.addView(query, new LinearLayout.LayoutParams(-1, -2));
        searchHint = new TextView(this);
        searchHint.setTextSize(15);
        searchHint.setTextColor(Ui.TEXT);
        searchHint.setGravity(Gravity.CENTER_VERTICAL);
        searchHint.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        searchHint.setBackgroundColor(Ui.CARD);
        // Hidden until the query holds non-whitespace text; the watcher below toggles it.
        searchHint.setVisibility(View.GONE);
        // This row is the only trigger for a search; typing alone sends no request.
        searchHint.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { search(); } });
        searchBar.addView(searchHint, new LinearLayout.LayoutParams(-1, -2));
        root.addView(searchBar);

        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Trimmed the same way as in search(), so the hint shows exactly the text that
                // will be sent; input of only spaces hides it.
                String value = s.toString().trim();
                if (value.isEmpty()) {
                    searchHint.setVisibility(View.GONE);
                } else {
                    searchHint.setText("搜索：" + value);
                    searchHint.setVisibility(View.VISIBLE);
                }
            }
        });

        ListView list = new ListView(this);
        list.setDivider(new ColorDrawable(Ui.LINE));
        list.setDividerHeight(1);
        list.setBackgroundColor(Ui.CARD);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return results.size(); }
            @Override public Object getItem(int position) { return results.get(position); }
            @Override public long getItemId(int position) { return position; }
            // Every call builds a new row from the map at this position.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // Final so the add button's listener can read this user's id when tapped.
                final Map<String, Object> user = Json.obj(results.get(position));
                LinearLayout row = Ui.row(AddFriendActivity.this);
                row.setPadding(Ui.dp(AddFriendActivity.this, 14), Ui.dp(AddFriendActivity.this, 10), Ui.dp(AddFriendActivity.this, 14), Ui.dp(AddFriendActivity.this, 10));
                row.setBackgroundColor(Ui.CARD);
                row.addView(Ui.avatarFor(AddFriendActivity.this, Json.str(user.get("nickname")), Json.num(user.get("id")), Json.str(user.get("avatar")), 44));
                LinearLayout body = Ui.column(AddFriendActivity.this);
                // Width 0 with weight 1 makes the text column take the space between the avatar
                // and the trailing label or button.
                LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
                textLp.leftMargin = Ui.dp(AddFriendActivity.this, 12);
                row.addView(body, textLp);
                // Official users get a gold ID line; everyone else gets the subdued colour.
                boolean official = Json.bool(user.get("official"));
                body.addView(Ui.text(AddFriendActivity.this, Json.str(user.get("nickname")), 16, Ui.TEXT));
                body.addView(Ui.text(AddFriendActivity.this, Ui.officialText(AddFriendActivity.this, "ID " + Json.str(user.get("username")), official, true), 12, official ? Ui.GOLD : Ui.SUB));
                if (Json.bool(user.get("is_friend"))) {
                    row.addView(Ui.text(AddFriendActivity.this, "已是好友", 13, 0xFFB2B2B2));
                } else {
                    Button add = new Button(AddFriendActivity.this);
                    add.setText("添加");
                    add.setTextSize(13);
                    add.setTextColor(Color.WHITE);
                    add.setBackground(Ui.round(Ui.GREEN, 5, AddFriendActivity.this));
                    add.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The button is disabled and relabelled before the request returns, so
                            // a second tap cannot send a second request; fail() restores both.
                            // This state lives only on this view; results is not changed, so a row
                            // rebuilt later reads is_friend from the original data again.
                            v.setEnabled(false);
                            ((Button)v).setText("已添加");
                            // The request's result is unused; the empty string only satisfies
                            // Work<String>.
                            async(new Work<String>() { public String run() throws Exception { Api.requestFriend(Session.token, Json.num(user.get("id"))); return ""; } }, new Done<String>() {
                                public void ok(String ignored) { Ui.toast(AddFriendActivity.this, "已添加为好友"); }
                                public void fail(String message) { v.setEnabled(true); ((Button) v).setText("添加"); Ui.toast(AddFriendActivity.this, message); }
                            });
                        }
                    });
                    // Fixed 64x32dp so the button does not stretch with its text.
                    row.addView(add, Ui.lp(Ui.dp(AddFriendActivity.this, 64), Ui.dp(AddFriendActivity.this, 32)));
                }
                return row;
            }
        };
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private void search() {
        final String q = query.getText().toString().trim();
        // An empty query sends nothing and leaves the current results shown.
        if (q.isEmpty()) return;
        async(new Work<List<Object>>() { public List<Object> run() throws Exception { return Api.search(Session.token, q); } }, new Done<List<Object>>() {
            public void ok(List<Object> users) {
                // Clear then addAll replaces the old results rather than appending;
                // notifyDataSetChanged makes the list redraw with them.
                results.clear();
                results.addAll(users);
                adapter.notifyDataSetChanged();
                if (results.isEmpty()) Ui.toast(AddFriendActivity.this, "没有找到这个人");
            }
            // On failure the previous results stay in the list; only a toast is shown.
            public void fail(String message) { Ui.toast(AddFriendActivity.this, message); }
        });
    }
}
