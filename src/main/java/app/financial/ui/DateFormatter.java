package app.financial.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date labels and period bounds in local time. Every range is half-open: the end is the first
 * millisecond after it (the next midnight).
 */
public class DateFormatter {

    /**
     * Same text as the SQL strftime('%Y年%m月%d日') labels.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy年MM月dd日").format(date);
    }

    public static String format(Date date) {
        return formatDate(date);
    }

    /**
     * Midnight of the given day; month is 1-based.
     */
    public static Calendar createCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    public static Calendar dayCalendar(int year, int month, int day) {
        return createCalendar(year, month, day);
    }

    public static Calendar monthCalendar(int year, int month) {
        return createCalendar(year, month, 1);
    }

    private static Calendar today() {
        Calendar now = Calendar.getInstance();
        return createCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
    }

    public static long dayStart() {
        return today().getTimeInMillis();
    }

    public static long dayEnd() {
        Calendar calendar = today();
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Weeks start on Monday.
     */
    public static long weekStart() {
        Calendar calendar = today();
        calendar.add(Calendar.DATE, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return calendar.getTimeInMillis();
    }

    public static long weekEnd() {
        return weekStart() + 7 * 24 * 3600 * 1000L;
    }

    public static long monthStart() {
        Calendar calendar = today();
        calendar.set(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    public static long monthEnd() {
        Calendar calendar = today();
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long getPeriodStart() {
        return monthStart();
    }

    public static long getPeriodEnd() {
        return monthEnd();
    }

    /**
     * The current cycle that begins on the given day of the month: from its last start up to the
     * next one.
     */
    public static long cycleStartOf(int day) {
        Calendar calendar = today();
        if (calendar.get(Calendar.DATE) < day) {
            calendar.add(Calendar.MONTH, -1);
        }
        calendar.set(Calendar.DATE, day);
        return calendar.getTimeInMillis();
    }

    public static long cycleEndOf(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cycleStartOf(day));
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DATE, day);
        return calendar.getTimeInMillis();
    }
}
