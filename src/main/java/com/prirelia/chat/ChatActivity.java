/*
 * Drives a single chat conversation screen. It builds its whole UI in code, loads the first page
 * of messages from Api (falling back to Store's cache when that fails), adds this conversation's
 * queued outbox items, and renders everything through MsgAdapter. Text, images, video and voice
 * all finish in send(), which attaches any pending quote and then either appends the server's copy
 * or, for text that failed with a network error, adds a local queued copy and hands it to Outbox.
 * Live events reach on() only between onResume and onPause, because those register and remove the
 * Session listener. The messages list is the shared state: loadMessages replaces it, addIfNew and
 * upsertMessage dedupe it by id or client_id, and refreshLastOwn and markRead scan it from the
 * end.
 */
package com.prirelia.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 聊天界面 */
public class ChatActivity extends BaseActivity implements Session.Ev {
    /**
     * Id of the open conversation, read from the "conv_id" extra and 0 when that is missing. Every
     * API call, event filter, outbox filter and cache key here is keyed on it.
     */
    private long convId;
    private String title = "";
    /**
     * Starts as "direct" and is overwritten by the "type" extra and later by the conversation's
     * own "type". The value "group" hides the subtitle, the read labels, the block entry and the
     * friend-info shortcut.
     */
    private String convType = "direct";
    private long peerId;
    private String peerName = "", peerUsername = "", peerRemark = "", peerAvatar = "";
    private boolean peerOnline, peerOfficial;
    private long peerSeen;
    /**
     * Only raised through Math.max in the "read" event. A full reload replaces it outright with
     * the server's "peer_read", or with the cached value.
     */
    private long peerRead;      // 对方已读到的消息 id
    private long lastOwnId;     // 我最后一条消息 id（用于判断“已读/未读”）
    private boolean voiceMode;
    private LinearLayout emojiPanel;
    private boolean emojiOpen;
    private LinearLayout quoteBar;
    private TextView quoteText;
    private android.widget.ImageView voiceToggle;

    /**
     * In-memory copy of the recent emoji list, newest first and capped at 16. It is reloaded from
     * preferences every time the panel opens, so the preference string is the real source.
     */
    private final List<String> recentEmoji = new ArrayList<>();
    private FrameLayout recOverlay;
    private TextView recTime, recText, recSub, recIcon;
    private RecMeter recMeter;       // 录音音量波形（录着的时候跳动）
    /**
     * Bound to the main looper so recTick can touch views directly.
     */
    private final Handler recHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw message maps from the server or cache, plus local queued maps, in display order. The
     * last index is treated as the newest entry for scrolling, marking read and finding lastOwnId.
     */
    private final List<Object> messages = new ArrayList<>();
    private MsgAdapter adapter;
    private ListView list;
    private EditText input;
    private TextView holdBtn;
    private TextView sendBtn;
    private TextView titleView;
    private TextView subtitle;
    /**
     * Keeps the offline toast to once per run of failures. A successful loadMessages sets it back
     * to false.
     */
    private boolean offlineWarned;
    /**
     * Wall-clock milliseconds until which the subtitle reads as typing. Each "typing" event pushes
     * it 2500 ms ahead.
     */
    private long typingUntil;
    /**
     * Time of the last outgoing typing notice, used to send at most one every 2500 ms.
     */
    private long lastTyping;
    /**
     * Re-renders the subtitle every 30 s so the relative last-seen text stays current. It reposts
     * itself, onResume starts it and onPause removes it.
     */
    private final Runnable presenceTick = new Runnable() { public void run() { updateChatSubtitle(); if (subtitle != null) subtitle.postDelayed(this, 30000); } };
    /**
     * One-shot refresh, posted 2600 ms after a typing event. That is 100 ms after typingUntil
     * expires, so the subtitle drops back to online or last-seen.
     */
    private final Runnable typingTick = new Runnable() { public void run() { updateChatSubtitle(); } };

    // 录音
    private MediaRecorder recorder;
    private File recordFile;
    private long recordStart;
    private boolean recording;
    private boolean recCancelled;
    /**
     * Raw screen Y where the finger went down on the hold button. Dragging more than 70 dp above
     * it flips recCancelled.
     */
    private float recStartY;
    /**
     * MediaStore row inserted by takePhoto and held until result 7002 either hands it to the
     * editor or deletes it.
     */
    private Uri cameraUri;
    /**
     * Message picked for quoting. While it is non-null, the next send embeds it in meta;
     * clearQuote, which send calls, resets it.
     */
    private Map<String, Object> quoteMsg;
    /**
     * Static, so one playback is shared across instances. play releases any previous player before
     * it builds a new one.
     */
    private static MediaPlayer player;

    // 录音时按麦克风音量跳动的波形条
    private class RecMeter extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Thirteen bar levels, each in 0..1, with index 12 the newest. push shifts them left by
         * one, so the waveform scrolls right to left.
         */
        private final float[] bars = new float[13];
        private float level;
        RecMeter() { super(ChatActivity.this); p.setColor(Color.WHITE); p.setStyle(Paint.Style.FILL); }
        void reset() { level = 0f; for (int i = 0; i < bars.length; i++) bars[i] = 0f; invalidate(); }
        /**
         * Moves level 55% of the way toward the new sample. From 0 with v = 0.5, level becomes
         * 0.275; a second 0.5 sample gives about 0.399.
         */
        void push(float v) {
            level += (v - level) * 0.55f;            // 平滑，避免抖得太碎
            for (int i = 0; i < bars.length - 1; i++) bars[i] = bars[i + 1];
            bars[bars.length - 1] = level;           // 最右是“现在”，往左滚动
            invalidate();
        }
        /**
         * The bars share 70% of the width and the gaps share 30%. With w = 260 px: gap = 78 / 12 =
         * 6.5 px, and bar width = 182 / 13 = 14 px.
         */
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            int n = bars.length;
            float gap = w * 0.30f / (n - 1);
            float bw = (w - gap * (n - 1)) / n;
            float minH = bw;                          // 静音时也留个圆点
            float mid = h / 2f;
            for (int i = 0; i < n; i++) {
                // Bar height is (level * 0.9 + 0.1) * h, clamped to h and at least one bar width.
                // With h = 68 and level 0.5 this is 0.55 * 68 = 37.4 px; silence gives max(14,
                // 6.8) = 14 px, a round dot.
                float bh = Math.max(minH, Math.min(1f, bars[i] * 0.9f + 0.1f) * h);
                float x = i * (bw + gap);
                // Opacity runs from 110 at silence up to 255 once the level reaches 0.5 or more,
                // so louder bars are brighter.
                p.setAlpha((int) (110 + 145 * Math.min(1f, bars[i] * 2f)));
                c.drawRoundRect(x, mid - bh / 2f, x + bw, mid + bh / 2f, bw / 2f, bw / 2f, p);
            }
        }
    }

    /**
     * Runs every 100 ms while recording. It feeds the meter and refreshes the overlay text, and it
     * stops rescheduling itself once recording turns false.
     */
    private final Runnable recTick = new Runnable() {
        public void run() {
            if (!recording) return;
            if (recMeter != null) {
                int mx = 0;
                try { if (recorder != null) mx = recorder.getMaxAmplitude(); } catch (Exception ignored) {}
                // The square root lifts quiet input. An amplitude of 8192 gives sqrt(8192 / 32767)
                // ≈ 0.5, and 32767 gives 1. While the drag-to-cancel state is on, 0 is pushed, so
                // the bars flatten.
                float norm = mx <= 0 ? 0f : (float) Math.min(1.0, Math.sqrt(mx / 32767.0));
                recMeter.push(recCancelled ? 0f : norm);
            }
            updateRecOverlay();
            recHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        // The extras are read before build() because the toolbar takes its initial title from
        // them. loadMessages runs last because its callbacks use adapter and list, which build
        // creates.
        super.onCreate(b);
        convId = getIntent().getLongExtra("conv_id", 0);
        title = getIntent().getStringExtra("title");
        if (title == null) title = "";
        String openedType = getIntent().getStringExtra("type");
        if (openedType != null && !openedType.isEmpty()) convType = openedType;
        setContentView(build());
        loadMessages();
    }

    /** 切换到另一个会话时完整重载。 */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignores a missing id or the conversation already on screen. Otherwise it clears every
        // peer field before reloading, so peerId, read marks and typing state from the previous
        // chat cannot reach calls, the friend page or the read labels before loadMeta refills
        // them.
        long newConvId = intent.getLongExtra("conv_id", 0);
        if (newConvId <= 0 || newConvId == convId) return;
        convId = newConvId;
        peerId = 0; peerName = ""; peerUsername = ""; peerRemark = ""; peerAvatar = "";
        peerOnline = false; peerOfficial = false; peerSeen = 0; peerRead = 0; lastOwnId = 0; typingUntil = 0;
        String newTitle = intent.getStringExtra("title");
        title = newTitle == null ? "" : newTitle;
        setTitleText(title.isEmpty() ? "聊天" : title);
        messages.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        loadMessages();
    }

    @Override protected void onResume() {
        super.onResume();
        // Publishes this conversation as the visible one while the screen is in front; onPause
        // sets it back to 0.
        Session.visibleConv = convId;
        Session.addListener(this);
        // onCreate has already loaded, so only later resumes refetch.
        if (resumedOnce) loadMessages();          // 从后台回来时拉最新消息
        resumedOnce = true;
        markRead();
        Outbox.flushAsync(this);                  // 联网了就把离线消息发出去
        Session.refreshBlocks();                  // 同步最新屏蔽列表
        // Removing before posting keeps repeated resumes from stacking several 30 s loops.
        if (subtitle != null) { subtitle.removeCallbacks(presenceTick); subtitle.postDelayed(presenceTick, 30000); }
    }

    @Override protected void onPause() {
        super.onPause();
        Session.visibleConv = 0;
        Session.removeListener(this);
        if (emojiOpen) closeEmojiPanel(false);
        // Any voice playback stops when the screen leaves the foreground.
        stopPlayback();
        if (subtitle != null) subtitle.removeCallbacks(presenceTick);
    }

    /**
     * False until the first onResume, which is how that first resume avoids a second load right
     * after onCreate.
     */
    private boolean resumedOnce;

    private View build() {
        // The children are added top to bottom: header, message list, hidden emoji panel, hidden
        // quote bar, input row. The order of addView calls is the order on screen.
        LinearLayout root = Ui.column(this); root.setBackgroundColor(Ui.BG);

        LinearLayout actions = Ui.row(this);
        android.widget.ImageView call = new android.widget.ImageView(this);
        call.setImageResource(R.drawable.ic_call); call.setColorFilter(Ui.TEXT);
        call.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        call.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startCall(false); } });
        android.widget.ImageView video = new android.widget.ImageView(this);
        video.setImageResource(R.drawable.ic_video); video.setColorFilter(Ui.TEXT);
        video.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        video.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { startCall(true); } });
        actions.addView(call, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));
        actions.addView(video, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));
        android.widget.ImageView more = new android.widget.ImageView(this);
        more.setImageResource(R.drawable.ic_trash); more.setColorFilter(Ui.TEXT);
        more.setPadding(Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9));
        // The group-info button depends on the "is_group" extra and is decided once, when the view
        // is built.
        if (isGroupChat()) {
            TextView groupInfo = Ui.text(this, "群信息", 13, Ui.GREEN);
            groupInfo.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
            groupInfo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Intent gi = new Intent(ChatActivity.this, GroupInfoActivity.class);
                gi.putExtra("conv_id", convId);
                startActivity(gi);
            }});
            actions.addView(groupInfo);
        }
        more.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // 只有单聊且对方不是官方账号时才显示屏蔽入口
            final boolean canBlock = !"group".equals(convType) && peerId > 0 && !peerOfficial;
            // The menu is rebuilt on every tap, so it reflects the current block list and whatever
            // peer data has arrived since.
            final boolean blocked = canBlock && Session.blocked.contains(peerId);
            java.util.ArrayList<String> items = new java.util.ArrayList<>();
            if (canBlock) items.add(blocked ? "取消屏蔽" : "屏蔽此人");
            items.add("仅清空我这边");
            items.add("双方都清空（对方那边也会清空）");
            new AlertDialog.Builder(ChatActivity.this).setTitle("聊天设置")
                    .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // Maps the tapped row back to an action. With the block entry the rows
                            // are [block, mine, both], so w == 2 means both. Without it the rows
                            // are [mine, both], so w == 1 means both. Every other row clears only
                            // this side.
                            int off = canBlock ? 1 : 0;
                            if (canBlock && w == 0) { toggleBlock(); return; }
                            clearHistory(w == off + 1 ? "both" : "mine");
                        }
                    }).show();
        } });
        actions.addView(more, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));
        LinearLayout bar = Ui.toolbar(this, title.isEmpty() ? "聊天" : title, true, new Runnable() { public void run() { finish(); } }, actions);
        // Depends on Ui.toolbar tagging its title view "title". If the tag is missing,
        // setTitleText quietly does nothing and the title is not tappable.
        titleView = bar.findViewWithTag("title");
        if (titleView != null) {
            titleView.setSingleLine(true);
            titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            titleView.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openFriendInfo(); } });
        }
        // 标题下方的在线/最后上线/输入中提示
        LinearLayout head = Ui.column(this);
        head.addView(bar);
        subtitle = Ui.text(this, "", 10, Ui.GREEN); subtitle.setGravity(Gravity.CENTER);
        subtitle.setVisibility(View.GONE);
        head.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));
        root.addView(head);

        list = new ListView(this);
        // No divider, so bubbles are spaced only by their own row padding.
        list.setDivider(null); list.setDividerHeight(0);
        list.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        list.setBackgroundColor(Ui.BG);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);   // 新消息自动滚到底
        adapter = new MsgAdapter();
        list.setAdapter(adapter);
        // Weight 1 with zero height lets the list take all height the other rows leave.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        emojiPanel = buildEmojiPanel();
        emojiPanel.setVisibility(View.GONE);
        root.addView(emojiPanel, new LinearLayout.LayoutParams(-1, Ui.dp(this, 256)));

        quoteBar = Ui.row(this);
        quoteBar.setVisibility(View.GONE);
        quoteBar.setBackgroundColor(0xfff0f0f0);
        quoteBar.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 7));
        quoteText = Ui.text(this, "", 13, Ui.SUB);
        quoteText.setMaxLines(2);
        quoteText.setEllipsize(TextUtils.TruncateAt.END);
        quoteBar.addView(quoteText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView clearQuote = Ui.text(this, "✕", 16, 0xffb2b2b2);
        clearQuote.setGravity(Gravity.CENTER);
        clearQuote.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), Ui.dp(this, 2));
        clearQuote.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { clearQuote(); } });
        quoteBar.addView(clearQuote);
        root.addView(quoteBar);

        LinearLayout inputRow = Ui.row(this);
        inputRow.setGravity(Gravity.BOTTOM);
        inputRow.setBackgroundColor(0xfff7f7f7);
        inputRow.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));

        voiceToggle = new android.widget.ImageView(this);
        voiceToggle.setImageResource(R.drawable.ic_mic); voiceToggle.setColorFilter(Ui.TEXT);
        voiceToggle.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        voiceToggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setVoiceMode(!voiceMode); } });
        inputRow.addView(voiceToggle, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));

        input = new EditText(this);
        input.setHint(""); input.setTextSize(19);
        // Grows to five lines, capped at 150 dp, before it scrolls inside itself.
        input.setSingleLine(false); input.setMaxLines(5);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setHorizontallyScrolling(false);
        input.setVerticalScrollBarEnabled(true);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setBackground(Ui.round(Ui.CARD, 5, this));
        input.setMinHeight(Ui.dp(this, 46));
        input.setMaxHeight(Ui.dp(this, 150));
        input.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.leftMargin = Ui.dp(this, 6); ilp.rightMargin = Ui.dp(this, 6);
        inputRow.addView(input, ilp);
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The send button appears only for non-blank text, so spaces alone cannot be sent.
                sendBtn.setVisibility(s.toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
                long now = System.currentTimeMillis();
                // Throttles the outgoing typing notice. Keystrokes at 0, 1000 and 2600 ms send it
                // at 0 and 2600 only.
                if (!s.toString().trim().isEmpty() && now - lastTyping > 2500) { lastTyping = now; Session.typing(convId); }
            }
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
        });


        holdBtn = Ui.text(this, "按住 说话", 16, Ui.TEXT); holdBtn.setGravity(Gravity.CENTER);
        holdBtn.setBackground(Ui.round(Ui.CARD, 5, this)); holdBtn.setTextSize(16);
        holdBtn.setMinHeight(Ui.dp(this, 46)); holdBtn.setGravity(Gravity.CENTER); holdBtn.setVisibility(View.GONE);
        // Press and hold drives recording. Down starts it, moving updates the cancel state,
        // lifting sends unless cancelled, and a system cancel always discards. Returning true
        // keeps the later move and up events on this button.
        holdBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        recStartY = e.getRawY(); recCancelled = false; startRecording(); return true;
                    case MotionEvent.ACTION_MOVE:
                        if (recording) {
                            // Cancel when the finger is more than 70 dp above where it started. At
                            // 3x density that is 210 px, so a press at Y 900 cancels once the
                            // finger passes above Y 690; sliding back down undoes it.
                            boolean cancel = (e.getRawY() - recStartY) < -Ui.dp(ChatActivity.this, 70);
                            if (cancel != recCancelled) { recCancelled = cancel; updateRecOverlay(); }
                        }
                        return true;
                    case MotionEvent.ACTION_UP: stopRecording(!recCancelled); return true;
                    case MotionEvent.ACTION_CANCEL: stopRecording(false); return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1);
        vp.leftMargin = Ui.dp(this, 6); vp.rightMargin = Ui.dp(this, 6); inputRow.addView(holdBtn, vp);

        TextView emoji = Ui.text(this, "😊", 28, Ui.TEXT); emoji.setGravity(Gravity.CENTER);
        emoji.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleEmojiPanel(); } });
        inputRow.addView(emoji, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));

        // Tapping the field while the emoji panel is open swaps the panel for the keyboard.
        input.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (emojiOpen) closeEmojiPanel(true); } });

        android.widget.ImageView pick = new android.widget.ImageView(this);
        pick.setImageResource(R.drawable.ic_image); pick.setColorFilter(Ui.TEXT);
        pick.setPadding(Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9), Ui.dp(this, 9));
        pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickMedia(); } });
        inputRow.addView(pick, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));

        sendBtn = Ui.text(this, "发送", 15, Color.WHITE); sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setBackground(Ui.round(Ui.GREEN, 5, this)); sendBtn.setVisibility(View.GONE);
        sendBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Trimmed again here, so leading and trailing spaces are not sent. The quote is merged
            // into the "{}" meta inside send.
            String t = input.getText().toString().trim();
            if (t.isEmpty()) return;
            input.setText("");
            send("text", t, "{}");
        }});
        inputRow.addView(sendBtn, Ui.lp(Ui.dp(this, 68), Ui.dp(this, 44)));
        root.addView(inputRow, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    private void setTitleText(String s) {
        if (titleView != null) titleView.setText(s);
    }

    private void loadMeta() {
        // Fetches the whole conversation list and picks the entry whose id matches. No match gives
        // an empty map, which ok() ignores. A failed request searches Store's cached list instead.
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                List<Object> convs = Api.conversations(Session.token);
                for (Object o : convs) { Map<String, Object> c = Json.obj(o); if (Json.num(c.get("id")) == convId) return c; }
                return new LinkedHashMap<>();
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> c) { if (!c.isEmpty()) applyMeta(c); }
            public void fail(String msg) {
                List<Object> cached = Store.conversations(ChatActivity.this);
                for (Object o : cached) { Map<String, Object> c = Json.obj(o); if (Json.num(c.get("id")) == convId) { applyMeta(c); return; } }
            }
        });
    }

    private void applyMeta(Map<String, Object> c) {
        Map<String, Object> peer = Json.obj(c.get("peer"));
        // Sets the title only when none came with the intent, so an explicit title wins over the
        // server's name.
        if (title == null || title.isEmpty()) setTitleText(title = Json.str(c.get("name")));
        String convKind = Json.str(c.get("type")); if (!convKind.isEmpty()) convType = convKind;
        peerId = Json.num(c.get("peer_id"));
        peerRemark = Json.str(c.get("remark"));
        peerName = Json.str(peer.get("nickname"));
        peerUsername = Json.str(peer.get("username"));
        peerAvatar = Json.str(peer.get("avatar"));
        peerOnline = Json.bool(peer.get("online"));
        peerOfficial = Json.bool(peer.get("official"));
        peerSeen = Json.num(peer.get("last_seen"));
        // A direct chat with no nickname falls back to the title, so the friend page and avatar
        // still have a name.
        if (peerName.isEmpty()) peerName = title;
        updateChatTitle();
        updateChatSubtitle();
    }

    /** 点标题进好友资料页。peerId 都没拿到时让用户知道为什么“没反应”。 */
    private void openFriendInfo() {
        // 群聊没有对端资料页：这状态下不能误用旧 peerId 打开错误好友。
        if ("group".equals(convType)) return;
        // With peerId still 0, because meta has not loaded or the conversation had no "peer_id", a
        // toast explains why the tap did nothing.
        if (peerId <= 0) { Ui.toast(this, "好友信息加载中，请稍后再试"); return; }
        Intent i = new Intent(ChatActivity.this, FriendInfoActivity.class);
        i.putExtra("friend_id", peerId);
        i.putExtra("friend_name", peerName.isEmpty() ? title : peerName);
        i.putExtra("friend_username", peerUsername);
        i.putExtra("friend_remark", peerRemark);
        i.putExtra("friend_avatar", peerAvatar);
        try { startActivity(i); }                       // 起不起来要告诉用户
        catch (Throwable t) { Ui.toast(this, "打开资料页失败：" + t.getMessage()); }
    }

    private void updateChatTitle() {
        String base = title == null || title.isEmpty() ? "聊天" : title;
        String remark = peerRemark == null ? "" : peerRemark.split("\n")[0].trim();
        if (remark.length() > 12) remark = remark.substring(0, 12) + "…";
        setTitleText(remark.isEmpty() ? base : base + "　" + remark);
    }

    private void updateChatSubtitle() {
        if (subtitle == null) return;
        String s = ""; boolean green = true;
        // Only direct chats get a subtitle, so group chats hide it. Typing beats online, and
        // online beats last seen. Only last seen is grey.
        if ("direct".equals(convType)) {
            if (typingUntil > System.currentTimeMillis()) s = "对方正在输入…";
            else if (peerOnline) s = "在线";
            else if (peerSeen > 0) { s = "最后上线 " + Ui.lastSeen(peerSeen); green = false; }
        }
        subtitle.setText(s);
        subtitle.setTextColor(green ? Ui.GREEN : 0xffb2b2b2);
        subtitle.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void loadMessages() {
        // Refreshes the header in parallel with the first message page, page 0.
        loadMeta();
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception { return Api.messagesPage(Session.token, convId, 0); }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> p) {
                messages.clear(); messages.addAll(Json.arr(p.get("messages")));
                // Queued outbox items go on after the server page so they sit at the end.
                // refreshLastOwn must run after both, because it scans from the tail.
                appendQueued(); peerRead = Json.num(p.get("peer_read")); offlineWarned = false; refreshLastOwn(); adapter.notifyDataSetChanged();
                list.setSelection(messages.size() - 1); markRead();
                // The merged list, queued copies included, becomes the offline cache for this
                // conversation.
                Store.saveMessages(ChatActivity.this, convId, messages, peerRead);
            }
            public void fail(String msg) {
                Map<String, Object> cached = Store.messages(ChatActivity.this, convId);
                messages.clear(); messages.addAll(Json.arr(cached.get("messages")));
                appendQueued(); peerRead = Json.num(cached.get("peer_read")); refreshLastOwn(); adapter.notifyDataSetChanged();
                if (!messages.isEmpty()) list.setSelection(messages.size() - 1);
                if (!offlineWarned) { offlineWarned = true; Ui.toast(ChatActivity.this, messages.isEmpty() ? "网络不可用，这个会话还没有本地记录" : "网络不可用，显示本地记录"); }
                // Without a network the peer is shown offline, whatever the last presence event
                // said.
                peerOnline = false; updateChatSubtitle();
            }
        });
    }

    /** 找出“我最后一条已发送的消息”，给它下面显示已读状态用。 */
    private void refreshLastOwn() {
        // Walks back from the newest entry and stops at the first message of ours that is not
        // revoked and not a system note. A queued copy at the tail has id 0, so lastOwnId becomes
        // 0 and no read label shows until it is sent.
        lastOwnId = 0;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = Json.obj(messages.get(i));
            if (Json.num(m.get("sender_id")) == Session.uid && Json.num(m.get("revoked")) <= 0
                    && !"system".equals(Json.str(m.get("type")))) {
                lastOwnId = Json.num(m.get("id")); break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void appendQueued() {
        // Adds this conversation's outbox entries that are not already listed under the same
        // client_id. Each one is copied before id 0, our uid and queued are set, so the outbox
        // entry itself is left as it was.
        for (Object q : Store.outbox(this)) {
            Map<String, Object> item = Json.obj(q);
            if (Json.num(item.get("conv_id")) != convId) continue;
            String cid = Json.str(item.get("client_id"));
            boolean exists = false;
            for (Object m : messages) if (cid.equals(Json.str(Json.obj(m).get("client_id")))) { exists = true; break; }
            if (!exists) {
                Map<String, Object> local = new LinkedHashMap<>(item);
                local.put("id", 0L); local.put("sender_id", Session.uid); local.put("queued", true);
                messages.add(local);
            }
        }
    }

    private void upsertMessage(Map<String, Object> m) {
        // Matches an existing entry by non-zero id or by non-empty client_id, and replaces it in
        // place. This is how a sent outbox item takes over its local queued copy without changing
        // its position.
        String cid = Json.str(m.get("client_id")); long id = Json.num(m.get("id"));
        boolean replaced = false;
        for (int i = 0; i < messages.size(); i++) {
            Map<String, Object> old = Json.obj(messages.get(i));
            if ((id != 0 && Json.num(old.get("id")) == id) || (!cid.isEmpty() && cid.equals(Json.str(old.get("client_id"))))) {
                messages.set(i, m); replaced = true; break;
            }
        }
        if (!replaced) messages.add(m);
        refreshLastOwn(); adapter.notifyDataSetChanged(); list.setSelection(messages.size() - 1);
        Store.saveMessages(this, convId, messages, peerRead); markRead();
    }

    private void startCall(boolean video) {
        // Needs peerId from loadMeta, and refuses while another call is active.
        if (peerId <= 0) { Ui.toast(this, "暂时无法获取对方信息，请稍后重试"); return; }
        if (CallManager.get().active) { Ui.toast(this, "当前正在通话中"); return; }
        startActivity(CallActivity.outgoing(this, peerId, title, video));
    }

    private boolean addIfNew(Map<String, Object> m) {
        // Drops the message if its non-zero id or non-empty client_id is already listed. Returns
        // whether it was added; a duplicate leaves the list, the scroll and the cache untouched.
        String cid = Json.str(m.get("client_id")); long id = Json.num(m.get("id"));
        for (Object o : messages) {
            Map<String, Object> old = Json.obj(o);
            if (id != 0 && Json.num(old.get("id")) == id) return false;
            if (!cid.isEmpty() && cid.equals(Json.str(old.get("client_id")))) return false;
        }
        messages.add(m); refreshLastOwn(); adapter.notifyDataSetChanged();
        list.setSelection(messages.size() - 1);
        Store.saveMessages(this, convId, messages, peerRead);
        return true;
    }

    private void markRead() {
        // Marks read up to the newest message with a real id; queued copies, which have id 0, are
        // skipped. An empty list or a list of only queued items sends nothing.
        for (int i = messages.size() - 1; i >= 0; i--) {
            long id = Json.num(Json.obj(messages.get(i)).get("id"));
            if (id > 0) { Session.markRead(convId, id); return; }
        }
    }


    /** 统一发送：text/image/voice/video 都走这里 */
    private void send(final String type, final String content, final String meta) {
        // The quote has to be merged into meta before clearQuote runs, or it would be lost. The
        // client id is the time in milliseconds with a "c" prefix, and it is what later matches
        // the server copy or the outbox copy.
        final String fullMeta = metaWithQuote(meta);
        clearQuote();
        final String cid = "c" + System.currentTimeMillis();
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                return Api.send(Session.token, convId, type, content, fullMeta, cid);
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> resp) {
                // The server's copy is added unless an incoming "msg" event has already listed it
                // with the same id or client_id.
                addIfNew(Json.obj(resp.get("message")));
                Ui.toast(ChatActivity.this, "已发送");
            }
            public void fail(String msg) {
                // Only text whose error message contains "网络" is queued offline. Media and every
                // other failure just show the error.
                if ("text".equals(type) && msg != null && msg.contains("网络")) {
                    Map<String, Object> local = new LinkedHashMap<>();
                    local.put("id", 0L); local.put("conv_id", convId); local.put("sender_id", Session.uid);
                    local.put("type", "text"); local.put("content", content); local.put("meta", Json.parse(fullMeta));
                    // created_at is in seconds, like the server's, because the time row multiplies
                    // it by 1000.
                    local.put("client_id", cid); local.put("created_at", System.currentTimeMillis() / 1000); local.put("queued", true);
                    messages.add(local); refreshLastOwn(); adapter.notifyDataSetChanged(); list.setSelection(messages.size() - 1);
                    Outbox.enqueue(ChatActivity.this, convId, content, fullMeta, cid);
                    Ui.toast(ChatActivity.this, "网络不可用，已保存，联网后自动发送");
                } else Ui.toast(ChatActivity.this, msg);
            }
        });
    }

    /** 选择要发送的图片或视频：拍摄或从相册选取 */
    private void pickMedia() {
        new AlertDialog.Builder(this).setTitle("发送")
                .setItems(new String[]{"拍照", "从相册选图片", "拍视频", "从相册选视频"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) takePhoto();
                        else if (which == 1) pickFromGallery();
                        else if (which == 2) recordVideo();
                        else pickVideoGallery();
                    }
                }).show();
    }

    private void recordVideo() {
        // 限制录像时长（约 15 秒）
        android.content.Intent i = new android.content.Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        // Quality 0 asks the camera app for low quality, and the limit is given in seconds. Its
        // result comes back under 7003.
        i.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 0);
        i.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 15);
        try { startActivityForResult(i, 7003); } catch (Exception e) { Ui.toast(this, "没有可用的相机"); }
    }

    private void pickVideoGallery() {
        try { MediaPick.pickVideo(this, 7004); } catch (Exception e) { Ui.toast(this, "没有可用的视频"); }
    }

    /** 读取视频字节上传，成功后发送视频消息 */
    private void sendVideo(final Uri uri) {
        Ui.toast(this, "上传视频…");
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                byte[] data = MediaPick.readVideo(ChatActivity.this, uri);
                int duration = 0;
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try { r.setDataSource(ChatActivity.this, uri);
                    // The metadata duration is in milliseconds and is floored to seconds, so 15
                    // 400 ms becomes 15. Missing or unreadable metadata leaves 0.
                    duration = (int) (Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                } catch (Exception ignored) {}
                try { r.release(); } catch (Exception ignored) {}
                Map<String, String> extra = new HashMap<>();
                extra.put("duration", String.valueOf(duration));
                // The whole upload result is returned, so ok() builds the meta from this video's
                // own thumbnail.
                return Api.uploadFull(Session.token, "video", data, "clip.mp4", "video/mp4", extra);
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> up) {
                // The video message's meta holds only the upload's thumbnail URL, escaped by
                // Json.quote. MsgAdapter shows a thumbnail when it is present and a plain play
                // tile when it is empty.
                send("video", Json.str(up.get("url")), "{\"thumb\":" + Json.quote(Json.str(up.get("thumb"))) + "}");
            }
            public void fail(String msg) { Log.e("PrireliaVideo", "upload failed: " + msg); Ui.toast(ChatActivity.this, "视频发送失败：" + msg); }
        });
    }

    /** 从相册选图 */
    private void pickFromGallery() {
        try {
            MediaPick.pickImages(this, 7001, false);
        } catch (Exception e) { Ui.toast(this, "没有可用的相册"); }
    }

    /** 拍照：用 MediaStore 插入临时项，用户没拍成功时删除。 */
    private void takePhoto() {
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns right after asking, so the camera is not opened in this call.
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 8002);
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "prirelia_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // A placeholder image row is inserted first, and the camera app writes the photo into
            // it.
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, 7002);
        } catch (Exception e) { Ui.toast(this, "无法打开相机"); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both recorded and picked videos go to sendVideo, and picked images go straight to
        // upload. The camera result is checked whatever its result code, so a cancelled capture
        // can still delete its placeholder.
        if ((requestCode == 7003 || requestCode == 7004) && resultCode == RESULT_OK) {
            Uri u = firstUri(data); if (u != null) sendVideo(u); return;
        }
        if (requestCode == 7001 && resultCode == RESULT_OK) {
            Uri uri = firstUri(data);
            if (uri != null) uploadImage(uri);
            return;
        }
        if (requestCode == 7002) {
            if (resultCode == RESULT_OK && cameraUri != null) openEditor(cameraUri);
            else {                                        // 没拍/取消：删除刚插入但未使用的 MediaStore 项
                if (cameraUri != null) try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
            }
            // Cleared on every camera result, so a later result cannot act on a stale row.
            cameraUri = null;
        }
    }

    private static Uri firstUri(Intent data) {
        if (data == null) return null;
        // Single picks arrive as the intent data. Otherwise the first clip item is used, so only
        // one item of a multi-select is sent.
        Uri uri = data.getData();
        if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0)
            uri = data.getClipData().getItemAt(0).getUri();
        return uri;
    }

    private void openEditor(Uri uri) {
        Intent i = new Intent(this, ImageEditorActivity.class);
        i.putExtra("image_uri", uri.toString());
        i.putExtra("conv_id", convId);
        try { startActivity(i); }
        catch (Exception ignored) { uploadImage(uri); } // 没编辑器也别让照片丢了，直接发
    }

    private void uploadImage(final Uri uri) {
        Ui.toast(this, "正在发送图片…");
        async(new Work<String>() {
            public String run() throws Exception {
                // Decoded with 1600 as the size bound and sent as JPEG at quality 82. The upload
                // returns the URL that send puts in as content.
                Bitmap b = MediaPick.decodeImage(ChatActivity.this, uri, 1600);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 82, bos);
                return Api.upload(Session.token, "image", bos.toByteArray(), "photo.jpg", "image/jpeg", null);
            }
        }, new Done<String>() {
            public void ok(String url) { send("image", url, "{}"); }
            public void fail(String msg) { Ui.toast(ChatActivity.this, "图片发送失败：" + msg); }
        });
    }

    private void setVoiceMode(boolean enabled) {
        voiceMode = enabled;
        // The hold button and the emoji panel take the same place, so voice mode closes the panel
        // without bringing up the keyboard.
        if (enabled && emojiOpen) closeEmojiPanel(false);
        voiceToggle.setImageResource(enabled ? R.drawable.ic_keyboard : R.drawable.ic_mic);
        input.setVisibility(enabled ? View.GONE : View.VISIBLE);
        holdBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) sendBtn.setVisibility(View.GONE);
        else { sendBtn.setVisibility(input.getText().toString().trim().isEmpty() ? View.GONE : View.VISIBLE); input.requestFocus(); }
    }

    /** 表情面板：上方最近使用，下方全部表情，点击插入输入框。 */
    private LinearLayout buildEmojiPanel() {
        // Only the shell is built here. The grid tagged "emojiGrid" is emptied and refilled each
        // time the panel opens, so recents stay current.
        LinearLayout panel = Ui.column(this);
        panel.setBackgroundColor(0xfff7f7f7);
        panel.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), 0);
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout g = Ui.column(this);
        g.setTag("emojiGrid");
        g.setPadding(0, 0, 0, Ui.dp(this, 6));
        sv.addView(g);
        panel.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        return panel;
    }

    private void toggleEmojiPanel() {
        if (emojiOpen) closeEmojiPanel(true);
        else {
            if (voiceMode) setVoiceMode(false);
            emojiOpen = true;
            hideKeyboard();                           // 表情板与键盘只显示一个，避免抖动
            fillEmojiPanel();
            emojiPanel.setVisibility(View.VISIBLE);
            // A field with no cursor gets one at the end, so insertEmoji appends rather than
            // placing the emoji at 0.
            if (input.getSelectionStart() < 0) input.setSelection(input.getText().length());
            // Keeps the newest message in view now that the panel takes up height.
            if (adapter != null && adapter.getCount() > 0) list.setSelection(adapter.getCount() - 1);
        }
    }

    private void closeEmojiPanel(boolean focusInput) {
        emojiOpen = false;
        if (emojiPanel != null) emojiPanel.setVisibility(View.GONE);
        // Focus and keyboard return only when the text field is showing; in voice mode it is
        // hidden.
        if (focusInput && input.getVisibility() == View.VISIBLE) {
            input.requestFocus();
            showKeyboard();
        }
    }

    private void fillEmojiPanel() {
        if (emojiPanel == null) return;
        LinearLayout g = emojiPanel.findViewWithTag("emojiGrid");
        if (g == null) return;
        loadRecentEmoji();
        g.removeAllViews();
        // The recent section appears only after an emoji has been used. It is passed as a copy,
        // because clicks reorder recentEmoji while the grid is still on screen.
        if (!recentEmoji.isEmpty()) {
            g.addView(emojiLabel("最近使用"));
            addEmojiGrid(g, new ArrayList<>(recentEmoji));
        }
        g.addView(emojiLabel("表情"));
        addEmojiGrid(g, Arrays.asList(Emojis.ALL));
    }

    private TextView emojiLabel(String text) {
        TextView label = Ui.text(this, text, 12, 0xffb2b2b2);
        label.setPadding(Ui.dp(this, 6), Ui.dp(this, 8), 0, Ui.dp(this, 3));
        return label;
    }

    /**
     * Lays out rows of six. A short last row is filled with empty cells of the same weight, so 16
     * recents give three rows with the last holding 4 emoji and 2 blanks, all aligned with the
     * rows above.
     */
    private void addEmojiGrid(LinearLayout g, List<String> glyphs) {
        int cols = 6;
        for (int start = 0; start < glyphs.size(); start += cols) {
            LinearLayout row = Ui.row(this);
            for (int c = 0; c < cols; c++) {
                int index = start + c;
                if (index >= glyphs.size()) { row.addView(new View(this), new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1)); continue; }
                final String em = glyphs.get(index);
                TextView t = Ui.text(this, em, 45, Ui.TEXT); t.setGravity(Gravity.CENTER);
                t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { insertEmoji(em); } });
                row.addView(t, new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1));
            }
            g.addView(row);
        }
    }

    private void insertEmoji(String emoji) {
        int len = input.getText().length();
        int start = input.getSelectionStart(), end = input.getSelectionEnd();
        // Brings the selection back into range before replacing. With no selection in "hi" (length
        // 2) both ends become 2, so the emoji is appended and the cursor lands after it.
        if (start < 0) start = len; if (end < 0) end = start;
        if (start > len) start = len; if (end > len) end = len; if (end < start) end = start;
        input.getText().replace(start, end, emoji);
        input.setSelection(start + emoji.length());
        rememberEmoji(emoji);
    }

    private void loadRecentEmoji() {
        recentEmoji.clear();
        String raw = getSharedPreferences("emoji", MODE_PRIVATE).getString("recent", "");
        if (raw == null || raw.isEmpty()) return;
        // Entries are split on newlines, and blank entries and repeats are skipped, so the list
        // stays unique.
        for (String item : raw.split("\n")) if (!item.isEmpty() && !recentEmoji.contains(item)) recentEmoji.add(item);
    }

    private void rememberEmoji(String emoji) {
        // Moves the emoji to the front, drops any beyond 16, then saves the newline-joined list.
        recentEmoji.remove(emoji); recentEmoji.add(0, emoji);
        while (recentEmoji.size() > 16) recentEmoji.remove(recentEmoji.size() - 1);
        StringBuilder b = new StringBuilder();
        for (String item : recentEmoji) { if (b.length() > 0) b.append('\n'); b.append(item); }
        getSharedPreferences("emoji", MODE_PRIVATE).edit().putString("recent", b.toString()).apply();
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ignored) {}
    }

    @Override public void onBackPressed() {
        // Back closes an open emoji panel first and leaves the screen only on a later press.
        if (emojiOpen) { closeEmojiPanel(false); return; }
        super.onBackPressed();
    }

    // ── 语音 ──────────────────────────────────────────

    /** 录音提示挂到窗口根上（叠在键盘/表情栏之上）；只建一次，录的时候只改文字。 */
    private void buildRecOverlay() {
        // Built once and kept. It sits on the window's content layer, above the input row and the
        // emoji panel.
        if (recOverlay != null) return;
        recOverlay = new FrameLayout(this);
        recOverlay.setVisibility(View.GONE);
        LinearLayout card = Ui.column(this);
        card.setGravity(Gravity.CENTER);
        card.setBackground(Ui.round(0xcc000000, 12, this));
        card.setPadding(Ui.dp(this, 24), Ui.dp(this, 18), Ui.dp(this, 24), Ui.dp(this, 18));
        recIcon = Ui.text(this, "🎤", 26, Color.WHITE); recIcon.setGravity(Gravity.CENTER);
        card.addView(recIcon);
        recMeter = new RecMeter();                          // 实时音量波形
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(Ui.dp(this, 190), Ui.dp(this, 34));
        wl.topMargin = Ui.dp(this, 6);
        card.addView(recMeter, wl);
        recText = Ui.text(this, "松开发送", 15, Color.WHITE); recText.setGravity(Gravity.CENTER);
        recText.setPadding(0, Ui.dp(this, 8), 0, 0);
        card.addView(recText);
        recSub = Ui.text(this, "上滑取消", 12, 0x99ffffff); recSub.setGravity(Gravity.CENTER);
        card.addView(recSub);
        recTime = Ui.text(this, "0\"", 20, Color.WHITE); recTime.setGravity(Gravity.CENTER);
        recTime.setPadding(0, Ui.dp(this, 6), 0, 0);
        card.addView(recTime);
        // 外层铺满、卡片居中；外层不可点击，触摸事件继续由按住说话按钮接住
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.gravity = Gravity.CENTER;
        recOverlay.addView(card, cl);
        // The layer cannot be clicked or focused, so the hold button keeps receiving the move and
        // up events of the same press.
        recOverlay.setClickable(false); recOverlay.setFocusable(false);
        getWindow().addContentView(recOverlay, new ViewGroup.LayoutParams(-1, -1));
    }

    private void updateRecOverlay() {
        if (recOverlay == null) return;
        // Whole seconds since the start, never negative.
        int sec = (int) Math.max(0, (System.currentTimeMillis() - recordStart) / 1000);
        recTime.setText(sec + "\"");
        recText.setText(recCancelled ? "松开取消" : "松开发送");
        recText.setTextColor(recCancelled ? 0xffff6b6b : Color.WHITE);
        recSub.setText(recCancelled ? "手指移开即取消" : "上滑取消");
        recSub.setTextColor(recCancelled ? 0xffffb3b3 : 0x99ffffff);
        recIcon.setText(recCancelled ? "✕" : "🎤");
    }

    private void startRecording() {
        // Ignores a second press while already recording. Without the microphone permission it
        // asks and returns without recording, and the later lift then finds no recorder and does
        // nothing.
        if (recording) return;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 8001);
            return;
        }
        try {
            // A new cache file per recording, named with the time in milliseconds.
            recordFile = new File(getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 16 kHz AAC at 32 kbit/s comes to about 4 KB per second of speech.
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(32000);   // 语音用窄码率，短录音体积很小（省流量）
            recorder.setOutputFile(recordFile.getAbsolutePath());
            recorder.prepare(); recorder.start();
            recordStart = System.currentTimeMillis(); recording = true; recCancelled = false;
            buildRecOverlay();
            // Clears the previous recording's bars before the overlay shows.
            if (recMeter != null) recMeter.reset();
            recOverlay.setVisibility(View.VISIBLE);
            updateRecOverlay();
            recHandler.postDelayed(recTick, 200);        // 只更新文字，不动布局
            holdBtn.setText("松开发送"); holdBtn.setBackground(Ui.round(0xffe4e4e4, 5, this));
            vibrateOnce();                               // 开始录音时震动一下
        } catch (Exception e) {
            Ui.toast(this, "无法录音：" + e.getMessage());
            // A failed prepare or start releases the recorder and leaves no recording state
            // behind.
            if (recorder != null) recorder.release();
            recording = false; recorder = null;
        }
    }

    /** 录音开始的轻量震动 */
    private void vibrateOnce() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            v.vibrate(20);
        } catch (Throwable ignored) {}
    }

    /** 结束录音；send 为真且没有上滑取消时上传并发送语音。 */
    private void stopRecording(boolean send) {
        // Without a recorder, because the press never started one, there is nothing to stop and
        // nothing is sent.
        if (recorder == null) return;
        recHandler.removeCallbacks(recTick);
        if (recOverlay != null) recOverlay.setVisibility(View.GONE);   // 只隐藏，常驻不销毁
        holdBtn.setText("按住 说话"); holdBtn.setBackground(Ui.round(Ui.CARD, 5, this));
        // Whole seconds, rounded down. For example, 2.7 s becomes 2. The value goes into both the
        // upload field and the message meta; under 1 s nothing is sent.
        int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
        boolean cancelled = recCancelled;
        // Stopping a recorder that captured almost nothing can throw; that is ignored, and the
        // recorder is released anyway.
        try { recorder.stop(); } catch (Exception ignored) {}
        recorder.release(); recorder = null; recording = false;
        // A cancelled or discarded recording ends here with its file still in the cache directory.
        // Only the drag-cancel shows a toast.
        if (!send || cancelled) { if (cancelled) Ui.toast(this, "已取消"); return; }
        if (seconds < 1) { Ui.toast(this, "说话时间太短"); return; }
        // Captured as a local so the upload and its callback keep using this file even if a new
        // recording replaces recordFile.
        final File f = recordFile;
        async(new Work<String>() {
            public String run() throws Exception {
                FileInputStream fis = new FileInputStream(f);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
                fis.close();
                Map<String, String> extra = new HashMap<>();
                extra.put("duration", String.valueOf(seconds));
                return Api.upload(Session.token, "voice", bos.toByteArray(), "voice.m4a", "audio/mp4", extra);
            }
        }, new Done<String>() {
            // The cache file is deleted only after the upload succeeded.
            public void ok(String url) { send("voice", url, "{\"duration\":" + seconds + "}"); f.delete(); }
            public void fail(String msg) { Ui.toast(ChatActivity.this, "语音发送失败：" + msg); }
        });
    }

    /**
     * Set by whoever opened the screen, separate from convType.
     */
    private boolean isGroupChat() { return getIntent().getBooleanExtra("is_group", false); }

    private void copyText(String text) {
        try {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("message", text));
            Ui.toast(this, "已复制");
        } catch (Throwable e) { Ui.toast(this, "复制失败"); }
    }

    /** 保存图片到应用外部文件目录下的 Prirelia 文件夹 */
    private void saveImage(final String url) {
        Ui.toast(this, "正在保存…");
        async(new Work<String>() {
            public String run() throws Exception {
                // Fetched at screen width, then written as JPEG quality 92 into a "Prirelia"
                // folder under the app's external files directory, with a millisecond timestamp in
                // the name.
                Bitmap bmp = ImageLoader.fetchSync(url,
                        getResources().getDisplayMetrics().widthPixels);
                if (bmp == null) throw new Exception("图片加载失败");
                File dir = new File(getExternalFilesDir(null), "Prirelia");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, "prirelia_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(out);
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos); fos.close();
                return out.getAbsolutePath();
            }
        }, new Done<String>() {
            public void ok(String p) { Ui.toast(ChatActivity.this, "已保存到 " + p); }
            public void fail(String msg) { Ui.toast(ChatActivity.this, "保存失败：" + msg); }
        });
    }

    private void showMessageMenu(final Map<String, Object> m) {
        final String type = Json.str(m.get("type"));
        final String content = Json.str(m.get("content"));
        final long mid = Json.num(m.get("id"));
        final boolean mine = Json.num(m.get("sender_id")) == Session.uid;
        // The menu is built per message: copy only for text, save and edit only for images, recall
        // only for our own messages.
        final List<String> ops = new ArrayList<>();
        if ("text".equals(type)) ops.add("复制");
        if ("image".equals(type)) { ops.add("保存图片"); ops.add("编辑"); }   // 图片可保存、可编辑
        ops.add("引用"); ops.add("转发");
        if (mine) ops.add("撤回");
        new AlertDialog.Builder(this)
                .setItems(ops.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Dispatches on the label rather than the index, so the varying menu
                        // layout cannot send a tap to the wrong action.
                        String op = ops.get(w);
                        if ("撤回".equals(op)) recall(mid);
                        else if ("转发".equals(op)) forwardMessage(m);
                        else if ("复制".equals(op)) copyText(content);
                        else if ("保存图片".equals(op)) saveImage(content);
                        else if ("编辑".equals(op)) editImage(content);
                        else if ("引用".equals(op)) startQuote(m);
                    }
                }).show();
    }

    private void editImage(String url) {
        android.content.Intent i = new android.content.Intent(this, ImageEditorActivity.class);
        i.putExtra("url", url);                                  // 直接编辑这张图，编辑完发回当前聊天
        i.putExtra("conv_id", convId);
        try { Ui.toast(this, "编辑后点「保存并发送」发回当前聊天"); startActivity(i); }
        catch (Exception e) { Ui.toast(this, "无法打开编辑器"); }
    }

    private void startQuote(Map<String, Object> m) {
        if (m == null) return;
        // Only stored and shown here. It is turned into meta when the next message is sent, of any
        // type.
        quoteMsg = m;
        Map<String, Object> sender = Json.obj(m.get("sender"));
        String name = Json.str(sender == null ? null : sender.get("nickname"));
        // Our own messages are shown as "我", and a missing nickname falls back to "对方".
        if (Json.num(m.get("sender_id")) == Session.uid) name = "我";
        if (name == null || name.isEmpty()) name = "对方";
        quoteText.setText("引用 " + name + "：" + quotePreview(m));
        quoteBar.setVisibility(View.VISIBLE);
        if (emojiOpen) closeEmojiPanel(false);
        if (voiceMode) setVoiceMode(false);
        input.requestFocus();
        showKeyboard();
    }

    private void clearQuote() {
        quoteMsg = null;
        if (quoteBar != null) quoteBar.setVisibility(View.GONE);
    }

    /**
     * Media types become bracketed placeholders. Text is flattened to one line and cut to 60
     * characters plus an ellipsis.
     */
    private String quotePreview(Map<String, Object> m) {
        String type = Json.str(m.get("type"));
        if ("image".equals(type)) return "[图片]";
        if ("voice".equals(type)) return "[语音]";
        if ("video".equals(type)) return "[视频]";
        if ("file".equals(type)) return "[文件]";
        String text = Json.str(m.get("content")).replace('\n', ' ').trim();
        if (text.length() > 60) text = text.substring(0, 60) + "…";
        return text;
    }

    private String metaWithQuote(String meta) {
        if (quoteMsg == null) return meta;
        Map<String, Object> root = null;
        // Blank or unparsable meta starts from an empty object, so the quote is still attached.
        try { root = Json.obj(Json.parse(meta == null || meta.trim().isEmpty() ? "{}" : meta)); } catch (Exception ignored) {}
        if (root == null) root = new HashMap<>();
        Map<String, Object> quote = new HashMap<>();
        // The quote keeps id, sender_id, nickname, type and the short preview, not the full
        // content. Its id is what scrollToMessage looks for when the quote is tapped.
        quote.put("id", Json.num(quoteMsg.get("id")));
        quote.put("sender_id", Json.num(quoteMsg.get("sender_id")));
        Map<String, Object> sender = Json.obj(quoteMsg.get("sender"));
        quote.put("nickname", sender == null ? "" : Json.str(sender.get("nickname")));
        quote.put("type", Json.str(quoteMsg.get("type")));
        quote.put("content", quotePreview(quoteMsg));
        root.put("quote", quote);
        return Json.write(root);
    }

    private void scrollToMessage(long id) {
        // Searches only the messages already loaded. A quote pointing to an older page shows a
        // toast instead.
        for (int i = 0; i < messages.size(); i++) {
            if (Json.num(Json.obj(messages.get(i)).get("id")) == id) {
                list.setSelection(i);
                return;
            }
        }
        Ui.toast(this, "原消息不在当前页");
    }

    private void recall(final long mid) {
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception { Api.recall(Session.token, convId, mid); return null; }
        }, new Done<Map<String, Object>>() {
            // Reloads the page rather than editing one entry, so the recalled message comes back
            // marked revoked.
            public void ok(Map<String, Object> r) { loadMessages(); }
            public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
        });
    }

    @SuppressWarnings("unchecked")
    private void forwardMessage(final Map<String, Object> m) {
        async(new Work<List<Object>>() {
            public List<Object> run() throws Exception { return Api.conversations(Session.token); }
        }, new Done<List<Object>>() {
            public void ok(List<Object> convs) {
                if (convs == null || convs.isEmpty()) { Ui.toast(ChatActivity.this, "还没有可转发的会话"); return; }
                // Holds whole conversation maps in the same order as names, so the tapped index w
                // picks the matching target.
                final List<Object> targets = new ArrayList<>();   // 带上完整会话（含 id + 群/私聊标记）
                List<String> names = new ArrayList<String>();
                int shown = 0;
                for (Object o : convs) {
                    // Only the first 30 conversations are offered.
                    if (shown >= 30) break;
                    Map<String, Object> c = Json.obj(o);
                    targets.add(c);
                    names.add(("group".equals(Json.str(c.get("type"))) ? "[群] " : "") + Json.str(c.get("name")));
                    shown++;
                }
                new AlertDialog.Builder(ChatActivity.this).setTitle("转发给…")
                        .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                Map<String, Object> t = (Map<String, Object>) targets.get(w);
                                // The current conversation is not filtered out, so forwarding to
                                // it is possible.
                                doForward(Json.num(t.get("id")), m, Json.str(t.get("name")));
                            }
                        }).show();
            }
            public void fail(String msg) { Ui.toast(ChatActivity.this, "获取会话失败：" + msg); }
        });
    }

    private void doForward(final long targetConv, final Map<String, Object> m, final String targetName) {
        async(new Work<Map<String, Object>>() {
            public Map<String, Object> run() throws Exception {
                String type = Json.str(m.get("type"));
                String content = Json.str(m.get("content"));
                // Sends the same type, content and meta to the target, so the media URL, thumbnail
                // and any quote carry over. The client id is the time with an "f" prefix.
                Map<String, Object> meta = Json.obj(m.get("meta"));
                String metaStr = meta == null ? "{}" : Json.write(meta);
                String cid = "f" + System.currentTimeMillis();
                return Api.send(Session.token, targetConv, type, content, metaStr, cid);
            }
        }, new Done<Map<String, Object>>() {
            public void ok(Map<String, Object> r) { Ui.toast(ChatActivity.this, "已转发给 " + targetName); }
            public void fail(String msg) { Ui.toast(ChatActivity.this, "转发失败：" + msg); }
        });
    }

    // 屏蔽/解除屏蔽
    private void toggleBlock() {
        // The state is read before the request, so the toast and the local set update reflect what
        // the user saw. Session.blocked changes only after the server succeeds.
        final boolean blocked = Session.blocked.contains(peerId);
        async(new Work<String>() {
            public String run() throws Exception {
                if (blocked) Api.unblock(Session.token, peerId); else Api.block(Session.token, peerId);
                return "";
            }
        }, new Done<String>() {
            public void ok(String r) {
                if (blocked) Session.blocked.remove(peerId); else Session.blocked.add(peerId);
                Ui.toast(ChatActivity.this, blocked ? "已取消屏蔽" : "已屏蔽，对方消息不会再收到");
                loadMessages();   // 重新拉取消息
            }
            public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
        });
    }

    // 清空聊天：scope=mine（仅清我这边）或 both（双方都清）
    private void clearHistory(final String scope) {
        String msg = "both".equals(scope) ? "双方的聊天记录都会清空，且无法恢复。" : "只清空你这边的记录，对方的记录不受影响。";
        new AlertDialog.Builder(this).setTitle("清空聊天记录").setMessage(msg)
                .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        async(new Work<Map<String, Object>>() {
                            public Map<String, Object> run() throws Exception { Api.clearHistory(Session.token, convId, scope); return null; }
                        }, new Done<Map<String, Object>>() {
                            // Besides the list, this also drops the conversation's outbox entries
                            // and cached page, so a reload offline does not bring them back.
                            public void ok(Map<String, Object> r) {
                                messages.clear(); adapter.notifyDataSetChanged();
                                Outbox.removeConv(ChatActivity.this, convId); Store.removeMessages(ChatActivity.this, convId);
                                Ui.toast(ChatActivity.this, "已清空"); }
                            public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
                        });
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void play(String url) {
        // At most one voice message plays at a time, because the previous player is released
        // first.
        stopPlayback();
        try {
            player = new MediaPlayer();
            // Relative URLs from the server are prefixed with Http.BASE, and absolute http(s) URLs
            // are used as they are.
            player.setDataSource(url.startsWith("http") ? url : Http.BASE + url);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer mp) { mp.start(); } });
            // Playback starts once it is prepared and releases itself on completion or error.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) { stopPlayback(); } });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer mp, int w, int e) { Ui.toast(ChatActivity.this, "无法播放"); stopPlayback(); return true; } });
        } catch (Exception e) { Ui.toast(this, "无法播放"); }
    }

    private void stopPlayback() {
        if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
    }

    @Override
    public void on(String event, Map<String, Object> p) {
        // Every event except "recall" is filtered to this conversation or peer first. A "recall"
        // event reloads regardless of which conversation it came from.
        if ("msg".equals(event)) {
            Map<String, Object> msg = Json.obj(p.get("message"));
            if (Json.num(msg.get("conv_id")) != convId) return;
            addIfNew(msg);
            // Only messages from others mark the chat read, because our own echoes need no
            // receipt.
            if (Json.num(msg.get("sender_id")) != Session.uid) markRead();
        } else if ("typing".equals(event)) {
            if (Json.num(p.get("conv_id")) != convId) return;
            // Each typing event extends the window to 2500 ms from now and restarts the single
            // pending refresh, so a stream of events keeps "typing" on screen.
            typingUntil = System.currentTimeMillis() + 2500; updateChatSubtitle(); if (subtitle != null) { subtitle.removeCallbacks(typingTick); subtitle.postDelayed(typingTick, 2600); }
        } else if ("presence".equals(event)) {
            // last_seen is taken only when the peer goes offline, which matches the subtitle's
            // online/last-seen choice.
            if (Json.num(p.get("user_id")) != peerId) return; peerOnline = Json.bool(p.get("online")); if (!peerOnline) peerSeen = Json.num(p.get("last_seen")); updateChatSubtitle();
        } else if ("read".equals(event)) {
            if (Json.num(p.get("conv_id")) != convId) return;
            // Read receipts only move forward; a late or lower id cannot turn "已读" back into "未读".
            peerRead = Math.max(peerRead, Json.num(p.get("msg_id")));
            adapter.notifyDataSetChanged();
            Store.saveMessages(this, convId, messages, peerRead);
        } else if ("outbox_sent".equals(event)) {
            // The payload is the sent message itself. Its client_id matches the queued local copy,
            // so upsertMessage swaps that copy in place.
            if (Json.num(p.get("conv_id")) != convId) return; upsertMessage(p); Ui.toast(this, "离线消息已发出");
        } else if ("recall".equals(event)) {
            loadMessages();           // 有消息被撤回 → 刷新，把那条变成“已撤回”
        } else if ("conv_cleared".equals(event)) {
            if (Json.num(p.get("conv_id")) == convId) loadMessages();   // 这段对话被清空 → 同步
        }
    }

    private class MsgAdapter extends BaseAdapter {
        public int getCount() { return messages.size(); }
        public Object getItem(int i) { return messages.get(i); }
        /**
         * Ids are positions, and a reload or insert changes them.
         */
        public long getItemId(int i) { return i; }

        /**
         * Builds a fresh row on every call and ignores convertView, since rows differ in structure
         * by type.
         */
        public View getView(int i, View convertView, ViewGroup parent) {
            final Map<String, Object> m = Json.obj(messages.get(i));
            String type = Json.str(m.get("type"));
            String content = Json.str(m.get("content"));
            boolean mine = Json.num(m.get("sender_id")) == Session.uid;

            // System notes and revoked messages are checked before anything else and become a
            // single centred line, with no avatar or time.
            if ("system".equals(type)) {                       // 系统提示
                TextView sys = Ui.text(ChatActivity.this, content, 12, Ui.SUB);
                sys.setGravity(Gravity.CENTER); sys.setPadding(0, Ui.dp(ChatActivity.this, 8), 0, Ui.dp(ChatActivity.this, 8));
                return sys;
            }
            if (Json.num(m.get("revoked")) > 0) {               // 已撤回
                TextView rv = Ui.text(ChatActivity.this, mine ? "你撤回了一条消息" : "对方撤回了一条消息", 12, Ui.SUB);
                rv.setGravity(Gravity.CENTER); rv.setPadding(0, Ui.dp(ChatActivity.this, 8), 0, Ui.dp(ChatActivity.this, 8));
                return rv;
            }

            Map<String, Object> sender = Json.obj(m.get("sender"));
            // For our own messages in a group the name is not shown, but it is still passed to
            // avatarFor.
            String name = Json.str(sender.get("nickname"));

            // 外层：左右两侧头像 + 中间内容列
            LinearLayout row = Ui.row(ChatActivity.this); row.setGravity(mine ? Gravity.END : Gravity.START);
            row.setPadding(0, Ui.dp(ChatActivity.this, 6), 0, Ui.dp(ChatActivity.this, 6));
            LinearLayout col = Ui.column(ChatActivity.this);
            if (mine) col.setGravity(Gravity.END);
            if (!mine && "group".equals(convType)) {          // 群聊对方气泡上方显示昵称
                TextView nm = Ui.text(ChatActivity.this, name, 11, Ui.SUB);
                nm.setPadding(Ui.dp(ChatActivity.this, 2), 0, 0, Ui.dp(ChatActivity.this, 2));
                col.addView(nm);
            }
            // A quote in meta becomes a tappable grey strip above the bubble, limited to two lines
            // and 72% of the screen width; tapping it scrolls to the quoted id.
            Object quoteObj = Json.obj(m.get("meta")).get("quote");
            if (quoteObj instanceof Map) {
                Map<String, Object> q = Json.obj(quoteObj);
                String qname = Json.str(q.get("nickname"));
                if (Json.num(q.get("sender_id")) == Session.uid) qname = "我";
                if (qname == null || qname.isEmpty()) qname = "对方";
                TextView quote = Ui.text(ChatActivity.this, qname + "：" + Json.str(q.get("content")), 12, Ui.SUB);
                quote.setMaxLines(2);
                quote.setEllipsize(TextUtils.TruncateAt.END);
                quote.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.72f));
                quote.setBackground(Ui.round(Ui.BG, 4, ChatActivity.this));
                quote.setPadding(Ui.dp(ChatActivity.this, 8), Ui.dp(ChatActivity.this, 6), Ui.dp(ChatActivity.this, 8), Ui.dp(ChatActivity.this, 6));
                final long qid = Json.num(q.get("id"));
                quote.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { scrollToMessage(qid); } });
                LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(-2, -2);
                qlp.bottomMargin = Ui.dp(ChatActivity.this, 4);
                col.addView(quote, qlp);
            }
            View.OnLongClickListener longClick = new View.OnLongClickListener() {
                // Attached to the column and again to each media view, because those views have
                // their own click handlers.
                public boolean onLongClick(View v) { showMessageMenu(m); return true; }   // 长按一律出消息菜单
            };
            // 内容气泡
            col.setOnLongClickListener(longClick);
            if ("image".equals(type)) {
                // 图片：方形裁剪展示，点开看大图
                ImageView iv = new ImageView(ChatActivity.this);
                // Images show as a 150 dp square, centre-cropped, loaded at that size. Tapping
                // opens the full viewer for this conversation.
                int sz = Ui.dp(ChatActivity.this, 150);
                iv.setLayoutParams(Ui.lp(sz, sz));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(Ui.round(0xffdddddd, 6, ChatActivity.this));
                ImageLoader.load(iv, content, sz);
                iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    android.content.Intent vi = new android.content.Intent(ChatActivity.this, ImageViewerActivity.class);
                    vi.putExtra("url", content); vi.putExtra("conv_id", convId);
                    try { startActivity(vi); } catch (Exception ignored) {}
                }});
                iv.setOnLongClickListener(longClick);
                col.addView(iv);
            } else if ("video".equals(type)) {
                String thumb = Json.str(Json.obj(m.get("meta")).get("thumb"));
                // With a thumbnail, the video shows as a 160×100 dp frame with a play button on
                // top. Without one, it shows a dark tile with the duration from meta, if any.
                if (!thumb.isEmpty()) {                       // 视频缩略图 + 播放按钮
                    FrameLayout vf = new FrameLayout(ChatActivity.this);
                    int vw = Ui.dp(ChatActivity.this, 160), vh = Ui.dp(ChatActivity.this, 100);
                    ImageView thumbView = new ImageView(ChatActivity.this); thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    vf.addView(thumbView, new FrameLayout.LayoutParams(vw, vh));
                    ImageLoader.load(thumbView, thumb, vw);
                    TextView play = Ui.text(ChatActivity.this, "▶", 22, Color.WHITE); play.setGravity(Gravity.CENTER);
                    play.setBackground(Ui.round(0x88000000, 30, ChatActivity.this));
                    FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(Ui.dp(ChatActivity.this, 40), Ui.dp(ChatActivity.this, 40));
                    pl.gravity = Gravity.CENTER; vf.addView(play, pl);
                    vf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        android.content.Intent vi = new android.content.Intent(ChatActivity.this, VideoPlayerActivity.class); vi.putExtra("url", content); startActivity(vi); } });
                    vf.setOnLongClickListener(longClick); col.addView(vf);
                } else {                                      // 无缩略图：播放按钮占位
                    LinearLayout vt = Ui.column(ChatActivity.this); vt.setGravity(Gravity.CENTER);
                    int vw = Ui.dp(ChatActivity.this, 160), vh = Ui.dp(ChatActivity.this, 100);
                    vt.setBackground(Ui.round(0xff2b2b2b, 6, ChatActivity.this));
                    TextView play = Ui.text(ChatActivity.this, "▶", 28, Color.WHITE); play.setGravity(Gravity.CENTER); vt.addView(play);
                    int dur = (int) Json.num(Json.obj(m.get("meta")).get("duration"));
                    TextView dt = Ui.text(ChatActivity.this, "[视频]" + (dur > 0 ? " " + dur + "\"" : ""), 11, 0xccffffff); dt.setGravity(Gravity.CENTER); vt.addView(dt);
                    vt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        android.content.Intent vi = new android.content.Intent(ChatActivity.this, VideoPlayerActivity.class); vi.putExtra("url", content); startActivity(vi); } });
                    vt.setOnLongClickListener(longClick); col.addView(vt, Ui.lp(vw, vh));
                }
            } else if ("voice".equals(type)) {
                // 语音：宽度随时长增加（最多按 30 秒算），点击播放
                int sec = (int) Json.num(Json.obj(m.get("meta")).get("duration"));
                TextView v = Ui.text(ChatActivity.this, "▷ " + sec + "\"", 23, Ui.TEXT);
                // Width grows 3 dp per second and stops at 30 s. A 10 s clip is 100 dp wide, and
                // anything 30 s or longer is 160 dp.
                int w = Ui.dp(ChatActivity.this, 70 + Math.min(sec, 30) * 3);
                v.setGravity(Gravity.CENTER_VERTICAL);
                v.setPadding(Ui.dp(ChatActivity.this, 12), Ui.dp(ChatActivity.this, 10), Ui.dp(ChatActivity.this, 12), Ui.dp(ChatActivity.this, 10));
                v.setBackground(Ui.round(mine ? Ui.BUBBLE_SELF : Ui.CARD, 6, ChatActivity.this));
                v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { play(content); } });
                v.setOnLongClickListener(longClick);
                col.addView(v, Ui.lp(w, -2));
            } else {
                // Any type not handled above, text included, is shown as a plain text bubble of
                // its content.
                TextView bubble = Ui.text(ChatActivity.this, content, 23, Ui.TEXT);
                bubble.setSingleLine(false);
                bubble.setHorizontallyScrolling(false);
                bubble.setMaxLines(Integer.MAX_VALUE);
                bubble.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.72f));
                bubble.setPadding(Ui.dp(ChatActivity.this, 11), Ui.dp(ChatActivity.this, 9), Ui.dp(ChatActivity.this, 11), Ui.dp(ChatActivity.this, 9));
                bubble.setBackground(Ui.round(mine ? Ui.BUBBLE_SELF : Ui.CARD, 6, ChatActivity.this));
                col.addView(bubble);
            }
            // 时间行（HH:mm）；单聊里自己的最后一条消息带已读/未读
            long mtime = Json.num(m.get("created_at"));
            // created_at is in seconds, hence the multiplication by 1000 before formatting as
            // hours and minutes.
            String text = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(mtime * 1000));
            // Queued copies always read "待发送". Otherwise only our own newest sent message in a
            // direct chat gets a read label. With lastOwnId 120 and peerRead 118 it shows "未读",
            // and a read event for 120 turns it into "已读".
            if (Json.bool(m.get("queued"))) text += "  待发送";
            else if (mine && !"group".equals(convType) && Json.num(m.get("id")) > 0 && Json.num(m.get("id")) == lastOwnId) {
                text += Json.num(m.get("id")) <= peerRead ? "  已读" : "  未读";
            }
            TextView tm = Ui.text(ChatActivity.this, text, 10, 0xffb2b2b2);
            tm.setPadding(0, Ui.dp(ChatActivity.this, 3), 0, 0);
            col.addView(tm);

            // 头像（自己用自己的，对方用对方的）
            Map<String, Object> senderForAvatar = Json.obj(m.get("sender"));
            String avatar = senderForAvatar == null ? "" : Json.str(senderForAvatar.get("avatar"));
            // Our own messages use the session's avatar, whatever the message's sender map says.
            if (Json.num(m.get("sender_id")) == Session.uid) avatar = Session.avatar;
            View av = Ui.avatarFor(ChatActivity.this, name, Json.num(m.get("sender_id")), avatar, 40);
            // Only the peer's avatar in a direct chat opens the friend page.
            if (!mine && !"group".equals(convType)) av.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { openFriendInfo(); } });
            LinearLayout.LayoutParams alp = Ui.lp(Ui.dp(ChatActivity.this, 40), Ui.dp(ChatActivity.this, 40));
            if (mine) { alp.leftMargin = Ui.dp(ChatActivity.this, 8); } else { alp.rightMargin = Ui.dp(ChatActivity.this, 8); }

            // Our messages put the avatar on the right, after the column; the peer's go on the
            // left.
            if (mine) { row.addView(col); row.addView(av, alp); }
            else { row.addView(av, alp); row.addView(col); }
            return row;
        }
    }
}
