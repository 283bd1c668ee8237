/*
 * Sets the default time zone so that now falls near local noon, then compares
 * MainActivity.fmtListTime and Ui.lastSeen with SimpleDateFormat output for chosen offsets from
 * now, all in epoch seconds. The original zone is restored after each test.
 */
package com.prirelia.chat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The conversation list's time column (MainActivity.fmtListTime) and the "last seen" label (Ui.lastSeen). */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
    private TimeZone saved;
    private long now;

    /** A zone in which it is now about noon, so "today", "yesterday" and older days are all reachable. */
    @Before public void noonZone() {
        saved = TimeZone.getDefault();
        // Offset = 12 − current UTC hour: at 03 UTC that is +9 and at 20 UTC it is −8, giving a
        // GMT±n zone whose local hour is 12. From there now − 2 h stays today, now − 20 h and now
        // − 30 h land on yesterday, and now − 3 days is older.
        int off = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (off < 0 ? "-" : "+") + Math.abs(off)));
        now = System.currentTimeMillis() / 1000;
    }

    @After public void restoreZone() { TimeZone.setDefault(saved); }

    private static String fmt(String pattern, long sec) { return new SimpleDateFormat(pattern).format(new Date(sec * 1000)); }

    @Test public void listTimeShowsClockTodayThenYesterdayThenDate() {
        // Zero and negative times give empty text.
        assertEquals("", MainActivity.fmtListTime(0));
        assertEquals("", MainActivity.fmtListTime(-5));
        assertEquals(fmt("HH:mm", now - 2 * 3600), MainActivity.fmtListTime(now - 2 * 3600));
        assertEquals("昨天", MainActivity.fmtListTime(now - 20 * 3600));
        assertEquals("昨天", MainActivity.fmtListTime(now - 30 * 3600));
        assertEquals(fmt("M/d", now - 3 * 86400), MainActivity.fmtListTime(now - 3 * 86400));
    }

    @Test public void lastSeenShowsRelativeThenDayThenDateWithYear() {
        assertEquals("", Ui.lastSeen(0));
        assertEquals("", Ui.lastSeen(-1));
        // Under a minute and future times (now + 600) both give the same label; minutes are
        // floored, so 150 s gives 2 and 3599 s gives 59.
        assertEquals("刚刚", Ui.lastSeen(now - 10));
        assertEquals("刚刚", Ui.lastSeen(now + 600));
        assertEquals("1 分钟前", Ui.lastSeen(now - 60));
        assertEquals("2 分钟前", Ui.lastSeen(now - 150));
        assertEquals("59 分钟前", Ui.lastSeen(now - 3599));
        assertEquals("今天 " + fmt("HH:mm", now - 2 * 3600), Ui.lastSeen(now - 2 * 3600));
        assertEquals("昨天 " + fmt("HH:mm", now - 86400), Ui.lastSeen(now - 86400));
        long old = now - 3 * 86400, older = now - 400 * 86400;
        // Three days ago carries a year prefix only if it falls in another year, while 400 days
        // ago always does.
        String year = fmt("yyyy", old).equals(fmt("yyyy", now)) ? "" : fmt("yyyy年", old);
        assertEquals(year + fmt("M月d日 HH:mm", old), Ui.lastSeen(old));
        assertEquals(fmt("yyyy年M月d日 HH:mm", older), Ui.lastSeen(older));
    }
}
