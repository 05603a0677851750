/*
 * Date helpers for the news list: the start of the current month and the same point a year
 * earlier, a full timestamp string, and relative "time ago" labels in Chinese. The three
 * formatTimeAgo overloads take milliseconds, a Date or a "yyyy-MM-dd HH:mm" string and share the
 * same thresholds, falling back to an absolute date after 30 days.
 */
package com.elvator.news.chanel;

import android.annotation.SuppressLint;

import util.StringUtils2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private static final SimpleDateFormat chineseDateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");

	public static Date getMonthStart() {
		Calendar cal = Calendar.getInstance();
		// Keeps today's date but zeroes hour, minute and second.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
		// the minimum of YEAR is 1, so this moves to the first day of the month
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.YEAR));
		return cal.getTime();
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static Date getMonthStartLastYear() {
		Calendar cal = Calendar.getInstance();
		// Same first-of-month midnight as getMonthStart, moved back one year.
		cal.setTime(getMonthStart());
		cal.add(Calendar.YEAR, -1);
		return cal.getTime();
	}

	public static String formatTimeAgo(long time) {
		// Zero means no time and yields null, unlike the empty string the other overloads return.
		if (time == 0)
			return null;

		long pass = System.currentTimeMillis() - time;
		// Example: a pass of 3.5 hours skips the day branch and gives "3小时前" by integer division;
		// a future time gives a negative pass and "刚刚".
		if (pass > (long) 30 * 24 * 60 * 60 * 1000) {
			return shortDateTimeFormat.format(new Date(time));
		}
		else if (pass > (long) 24 * 60 * 60 * 1000) {
			return (pass / ((long) 24 * 60 * 60 * 1000)) + "天前";
		}
		else if (pass > (long) 60 * 60 * 1000) {
			return (pass / ((long) 60 * 60 * 1000)) + "小时前";
		}
		else if (pass >= (long) 60 * 1000) {
			return (pass / ((long) 60 * 1000)) + "分钟前";
		}
		return "刚刚";
	}

	public static String formatTimeAgo(Date date) {
		if (date == null)
			return "";

		long pass = new Date().getTime() - date.getTime();
		if (pass > (long) 30 * 24 * 60 * 60 * 1000) {
			return shortDateTimeFormat.format(date);
		}
		else if (pass > (long) 24 * 60 * 60 * 1000) {
			return (pass / ((long) 24 * 60 * 60 * 1000)) + "天前";
		}
		else if (pass > (long) 60 * 60 * 1000) {
			return (pass / ((long) 60 * 60 * 1000)) + "个小时前";
		}
		else if (pass > (long) 60 * 1000) {
			return (pass / ((long) 60 * 1000)) + "分钟前";
		}
		return "刚刚";
	}

	public static String formatTimeAgo(String time) {
		String formatTime = time;
		if (StringUtils2.isEmpty(time))
			return "";

		try {
			formatTime = formatTimeAgo(shortDateTimeFormat.parse(time));
		}
		catch (Exception e) {
			// unparseable input is returned unchanged
		}
		return formatTime;
	}
}
