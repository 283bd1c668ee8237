/*
 * Shows a read-only list of login IPs for the user whose uid and name arrive as Intent extras.
 * onCreate builds a toolbar, a summary text view and a list, then calls load, which fetches
 * Api.ipHistory in the background. On success the history array replaces rows, the adapter is
 * refreshed, and the summary shows the entry count and the server's current IP. rows is shared
 * with the adapter, which reads it directly, so each change to rows is followed by
 * notifyDataSetChanged.
 */
package com.prirelia.chat;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * IP 历史 —— 查看某位用户最近 30 天的登录 IP。
 * 列表只读，无操作；顶部展示当前 IP（若有）。
 */
public class IpHistoryActivity extends BaseActivity {

    private long uid;
    private String name = "";
    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private Adapter adapter;
    private TextView tip;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A missing uid extra defaults to 0, and that value is still sent to the server as is.
        uid = getIntent().getLongExtra("uid", 0);
        name = getIntent().getStringExtra("name");
        // Turning a null name into an empty string lets load use isEmpty without a null check.
        if (name == null) name = "";

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.toolbar(this, "IP 历史", true, new Runnable() {
            @Override public void run() { finish(); }
        }, null));

        tip = Ui.text(this, "加载中…", 13, Ui.SUB);
        tip.setBackgroundColor(Ui.CARD);
        tip.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        tip.setLineSpacing(0f, 1.4f);
        root.addView(tip);

        ListView lv = new ListView(this);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setBackgroundColor(Ui.BG);
        adapter = new Adapter();
        lv.setAdapter(adapter);
        // Height 0 with weight 1 makes the list fill whatever space is left below the toolbar and
        // tip.
        root.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        load();
    }

    private void load() {
        async(new Work<Map<String, Object>>() {
            @Override public Map<String, Object> run() throws Exception {
                return Api.ipHistory(Session.token, uid);
            }
        }, new Done<Map<String, Object>>() {
            @Override public void ok(Map<String, Object> v) {
                // Clearing first means a reload replaces the list instead of appending to it.
                rows.clear();
                for (Object o : Json.arr(v.get("history"))) rows.add(Json.obj(o));
                adapter.notifyDataSetChanged();
                // With name "A" and 3 entries the tip reads "A · 最近 30 天 · 共 3 条". A second line
                // with the current IP is added only when the ip field is non-empty.
                String who = name.isEmpty() ? "" : (name + " · ");
                String currentIp = Json.str(v.get("ip"));
                tip.setText(who + "最近 30 天 · 共 " + rows.size() + " 条"
                        + (currentIp.isEmpty() ? "" : "\n当前 IP：" + currentIp));
            }
            @Override public void fail(String msg) { tip.setText("加载失败：" + msg); }
        });
    }

    /**
     * Converts a server time in seconds to "yyyy-MM-dd HH:mm". Zero, negative values and any
     * formatting error all give an empty string, leaving the time column blank.
     */
    private static String fmt(long sec) {
        if (sec <= 0) return "";
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(sec * 1000L));
        } catch (Exception e) { return ""; }
    }

    /** 一行：IP + 出现时间 */
    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int p) { return rows.get(p); }
        @Override public long getItemId(int p) { return p; }
        /**
         * Builds a fresh row on every call without reusing cv. The IP text takes weight 1, so the
         * time text keeps its natural width at the row's end.
         */
        @Override public View getView(int p, View cv, ViewGroup parent) {
            Map<String, Object> r = rows.get(p);
            LinearLayout row = Ui.row(IpHistoryActivity.this);
            row.setBackgroundColor(Ui.CARD);
            row.setPadding(Ui.dp(IpHistoryActivity.this, 16), Ui.dp(IpHistoryActivity.this, 12),
                    Ui.dp(IpHistoryActivity.this, 16), Ui.dp(IpHistoryActivity.this, 12));
            TextView ip = Ui.text(IpHistoryActivity.this, Json.str(r.get("ip")), 16, Ui.TEXT);
            ip.setSingleLine(true);
            row.addView(ip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.text(IpHistoryActivity.this, fmt(Json.num(r.get("seen_at"))), 12, 0xFFB2B2B2));
            return row;
        }
    }
}
