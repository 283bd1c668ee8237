/*
 * Shared look and widget helpers for the chat screens. The colour constants and dp() feed the
 * factory methods, which build backgrounds, text views, rows, a toolbar and avatars in code, with
 * no layout XML. The avatar helpers put an image over a letter block coloured by id. officialText
 * adds a drawn badge span after a name. toast() keeps the last message and time in static fields,
 * so it is shared across all callers on the process. lastSeen() turns an epoch-seconds value into
 * a relative time label.
 */
package com.prirelia.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** UI 辅助：颜色主题、圆角、控件工厂。 */
public final class Ui {
    private Ui() { }

    // 配色
    public static final int BG = 0xffededed;     // 页面灰底
    public static final int CARD = 0xffffffff;   // 卡片白
    public static final int TEXT = 0xff191919;   // 主文字
    public static final int SUB = 0xff888888;    // 次要文字
    public static final int HINT = 0xffb2b2b2;   // 占位
    public static final int LINE = 0xffe6e6e6;   // 分割线
    public static final int GREEN = 0xff07c160;
    public static final int GREEN_DARK = 0xff06ad56;
    public static final int BLUE = 0xff576b95;
    public static final int BUBBLE_SELF = 0xff95ec69;
    public static final int RED = 0xfffa5151;
    public static final int GOLD = 0xffb8860b;

    /**
     * Turns a dp value into whole pixels using the display density, dropping any fraction by the
     * int cast. For example, 48 dp at density 2.75 gives 132 px.
     */
    public static int dp(Context c, float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics());
    }

    /** 圆角实心背景。 */
    public static GradientDrawable round(int color, float dpRadius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, dpRadius));
        return d;
    }

    /** 圆角 + 边框。 */
    public static GradientDrawable roundStroke(int color, float dpRadius, int strokeColor, Context c) {
        // Builds on round(), then adds a 0.5 dp border, which is 1 px at density 2.
        GradientDrawable d = round(color, dpRadius, c);
        d.setStroke(dp(c, 0.5f), strokeColor);
        return d;
    }

    public static TextView text(Context c, String s, float sp, int color) {
        // The cast selects the CharSequence overload, so both overloads share one body.
        return text(c, (CharSequence) s, sp, color);
    }

    public static TextView text(Context c, CharSequence s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /** 顶部导航栏：返回按钮 + 标题 + 右侧动作视图（可为 null）。 */
    public static LinearLayout toolbar(final Context c, String title, boolean back,
                                       final Runnable onBack, View right) {
        // The "toolbar" tag, and the "title" tag set below, let other code find these views by
        // tag.
        LinearLayout bar = row(c);
        bar.setTag("toolbar");
        bar.setBackgroundColor(BG);
        bar.setPadding(dp(c, 6), 0, dp(c, 6), 0);
        bar.setLayoutParams(lp(-1, dp(c, 48)));

        TextView b = text(c, "‹", 28, TEXT);
        b.setPadding(dp(c, 8), 0, dp(c, 8), 0);
        // The back arrow is hidden with INVISIBLE rather than GONE, so it still takes its 40 dp
        // and the title stays in the same place.
        b.setVisibility(back ? View.VISIBLE : View.INVISIBLE);
        // A listener is only attached when back is true, so onBack may be null otherwise.
        if (back) b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBack.run(); }
        });
        bar.addView(b, lp(dp(c, 40), -1));

        TextView t = text(c, title, 17, TEXT);
        t.setGravity(Gravity.CENTER);
        // With zero width and weight 1, the title fills all the space the two side slots leave.
        bar.addView(t, new LinearLayout.LayoutParams(0, -1, 1));
        t.setTag("title");

        if (right != null) bar.addView(right, lp(-2, -1));
        else bar.addView(new View(c), lp(dp(c, 40), 1));
        return bar;
    }

    /** 头像：有图用图，否则用首字母彩块。size 单位 dp。 */
    public static View avatarFor(Context c, String name, long id, String url, int sizeDp) {
        // With no url, the result is the plain letter block, not a FrameLayout wrapper.
        if (url == null || url.isEmpty()) return avatarView(c, name, id, sizeDp);
        FrameLayout f = new FrameLayout(c);
        // The letter block is added first, so it is drawn under the ImageView and shows wherever
        // that view draws nothing.
        f.addView(avatarView(c, name, id, sizeDp),
                new FrameLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        f.addView(iv, new FrameLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        ImageLoader.load(iv, url, dp(c, sizeDp));
        return f;
    }

    /** 自己的头像：优先显示服务端自定义头像，否则回退首字母彩块。 */
    public static View userAvatar(Context c, String name, long id, int sizeDp) {
        FrameLayout f = new FrameLayout(c);
        f.addView(avatarView(c, name, id, sizeDp),
                new FrameLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // Reads the avatar url from shared Session state, not from a parameter. The name and id
        // passed in only drive the letter fallback.
        if (Session.avatar != null && !Session.avatar.isEmpty()) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            f.addView(iv, new FrameLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
            ImageLoader.load(iv, Session.avatar, dp(c, sizeDp));
        }
        return f;
    }

    public static TextView avatarView(Context c, String name, long id, int sizeDp) {
        // The letter size scales with the avatar: a 40 dp avatar gets a 16 sp letter.
        TextView a = text(c, initial(name), sizeDp * 0.4f, Color.WHITE);
        a.setGravity(Gravity.CENTER);
        a.setBackground(round(colorFor(id), 6, c));
        a.setLayoutParams(lp(dp(c, sizeDp), dp(c, sizeDp)));
        return a;
    }

    public static String initial(String name) {
        // Returns "?" for a null or empty name; otherwise returns the first character, both halves
        // of a surrogate pair included.
        if (name == null || name.isEmpty()) return "?";
        return name.substring(0, name.offsetByCodePoints(0, 1));
    }

    public static int colorFor(long id) {
        // Picks a fixed colour per id, so one user always gets the same colour. For example, id 23
        // gives 23 % 10 = 3, which is the fourth entry.
        return AVATAR_COLORS[(int) (Math.abs(id) % AVATAR_COLORS.length)];
    }

    private static final int[] AVATAR_COLORS = {
            0xfff0a030, 0xff7b8fd4, 0xff5bbfa6, 0xffd4736f, 0xff9b7ede,
            0xff4fa8d8, 0xffd98cb3, 0xff7fa650, 0xffc98b4b, 0xff6c8ebf,
    };

    /** 消息去重：5 秒内相同文案不重复弹 Toast。 */
    private static String lastMsg = "";
    /**
     * lastMsg and lastAt are process-wide static state shared by every toast() caller.
     */
    private static long lastAt = 0;

    public static void toast(Context c, String msg) {
        long now = System.currentTimeMillis();
        // Only an identical non-null text within 5000 ms of the last shown toast is dropped. A
        // different text resets the window.
        if (msg != null && msg.equals(lastMsg) && now - lastAt < 5000) return;
        // The time is updated only when a toast is actually shown, so repeats do not push the
        // window forward.
        lastMsg = msg; lastAt = now;
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** 细分割线。 */
    public static void hairline(View v) {
        v.setBackgroundColor(LINE);
    }

    public static String preview(String type, String content) {
        // Media types map to a fixed bracket label. Any other type returns the content itself, or
        // "" when the content is null.
        if ("image".equals(type)) return "[图片]";
        if ("voice".equals(type)) return "[语音]";
        if ("video".equals(type)) return "[视频]";
        if ("file".equals(type)) return "[文件]";
        return content == null ? "" : content;
    }

    /** 官方昵称样式：可选金色昵称，后接官方标。 */
    public static CharSequence officialText(Context c, String text, boolean official, boolean gold) {
        if (text == null) text = "";
        // Non-official names come back as the plain string, with no spans.
        if (!official) return text;
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // The gold colour covers only the name, not the space or the badge that follow.
        if (gold && sb.length() > 0)
            sb.setSpan(new ForegroundColorSpan(GOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(" ");
        int start = sb.length();
        sb.append("✓官方");
        // The badge text is replaced at draw time by OfficialSpan, which paints it as a rounded
        // label.
        sb.setSpan(new OfficialSpan(c), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static TextView officialBadge(Context c) {
        // A stand-alone TextView version of the badge, using the same colours as OfficialSpan.
        TextView t = text(c, "✓官方", 9, 0xff7a5b00);
        t.setGravity(Gravity.CENTER);
        t.setBackground(round(0xffffe08a, 3, c));
        t.setPadding(dp(c, 5), dp(c, 1), dp(c, 5), dp(c, 1));
        return t;
    }

    /**
     * Draws its range of text as a rounded badge. The reported width is the text width plus 11 dp:
     * 4 dp of padding on each side, plus 3 dp of space after the badge.
     */
    private static final class OfficialSpan extends ReplacementSpan {
        private final Context appContext;

        /**
         * Holds the application context rather than the caller's, so the span, which lives inside
         * text, keeps no reference to an Activity.
         */
        OfficialSpan(Context c) { appContext = c.getApplicationContext(); }

        @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return (int) (paint.measureText(text, start, end) + dp(appContext, 11));
        }

        @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                                   int top, int y, int bottom, Paint paint) {
            float textWidth = paint.measureText(text, start, end);
            float pad = dp(appContext, 4);
            float height = paint.getTextSize() + dp(appContext, 3);
            float centerY = (top + bottom) / 2f;
            // The box is the text height plus 3 dp tall and is centred on the line. Its width is
            // the text width plus 2 × 4 dp.
            RectF r = new RectF(x, centerY - height / 2f, x + textWidth + pad * 2, centerY + height / 2f);

            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xffffe08a);
            canvas.drawRoundRect(r, dp(appContext, 3), dp(appContext, 3), bg);

            // Copies the host paint to keep its typeface and flags, then recolours it and shrinks
            // the badge text to 85%.
            Paint label = new Paint(paint);
            label.setColor(0xff7a5b00);
            label.setTextSize(paint.getTextSize() * 0.85f);
            canvas.drawText(text, start, end, x + pad,
                    centerY + label.getTextSize() / 2f - dp(appContext, 1), label);
        }
    }

    /** 相对时间文案：刚刚 / 5 分钟前 / 今天 20:30 / 昨天 20:30 / …。 */
    public static String lastSeen(long epochSec) {
        // Zero or negative input gives an empty label.
        if (epochSec <= 0) return "";
        long now = System.currentTimeMillis();
        long ms = epochSec * 1000L;
        long diff = now - ms;
        // Timestamps in the future give a negative diff, so they also show as "刚刚".
        if (diff < 60_000) return "刚刚";
        // Minutes are rounded down. For example, a diff of 150,000 ms shows "2 分钟前".
        if (diff < 3600_000) return Math.max(1, diff / 60_000) + " 分钟前";

        java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        String time = hm.format(new java.util.Date(ms));
        java.util.Calendar c = java.util.Calendar.getInstance(); c.setTimeInMillis(ms);
        java.util.Calendar today = java.util.Calendar.getInstance();
        // The calendars are compared by year and day-of-year in the default time zone, so "today"
        // means the local calendar day, not the last 24 hours.
        if (c.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)
                && c.get(java.util.Calendar.DAY_OF_YEAR) == today.get(java.util.Calendar.DAY_OF_YEAR)) {
            return "今天 " + time;
        }
        java.util.Calendar yest = java.util.Calendar.getInstance();
        // Subtracting one day-of-year moves across a year boundary, so 1 January correctly finds
        // 31 December as yesterday.
        yest.add(java.util.Calendar.DAY_OF_YEAR, -1);
        if (c.get(java.util.Calendar.YEAR) == yest.get(java.util.Calendar.YEAR)
                && c.get(java.util.Calendar.DAY_OF_YEAR) == yest.get(java.util.Calendar.DAY_OF_YEAR)) {
            return "昨天 " + time;
        }
        // MONTH counts from zero, hence the +1. The year is prefixed only when it differs from the
        // current one.
        String s = (c.get(java.util.Calendar.MONTH) + 1) + "月" + c.get(java.util.Calendar.DAY_OF_MONTH) + "日 " + time;
        if (c.get(java.util.Calendar.YEAR) == today.get(java.util.Calendar.YEAR)) return s;
        return c.get(java.util.Calendar.YEAR) + "年" + s;
    }
}
