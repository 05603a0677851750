/*
 * Caches K-line series for one stock in memory, one list per chart period, together with the time
 * each list was last filled. setDataToCache stores a series and stamps its time, getDatafromCache
 * hands the list back, and isNeedtoRefresh uses that stamp and the current clock to decide whether
 * the cached list is stale. Minute-based and daily periods are judged by isDailyRefresh against
 * the latest 15:00 cutoff. Week, month and year periods are judged by isMonthRefresh on calendar
 * dates. Every per-period lookup dispatches on the R.string resource id passed as code.
 */
package com.elvator.stock;

import android.text.format.Time;

import com.elvator.stock.bean.KLineNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 股票数据缓存
 */
class DMStockData implements Serializable {

	/**
	 * Per-period fill times in milliseconds, as passed to setDataToCache; 0 means the period was
	 * never filled, and both refresh checks treat that as stale.
	 */
	private long lastrefresh_kmin;
	private long lastrefresh_kday;
	private long lastrefresh_k5min;
	private long lastrefresh_k15min;
	private long lastrefresh_k30min;
	private long lastrefresh_k60min;
	private long lastrefresh_kfday;
	private long lastrefresh_kweek;
	private long lastrefresh_kmonth;
	private long lastrefresh_kyear;
	private long lastrefresh_kyearK;
	/**
	 * Time of the most recent fill of any period, written on every setDataToCache call, even for a
	 * code that matches no list.
	 */
	public long lastrefresh;

	/**
	 * Each list object is created once and afterwards only cleared and refilled, so a reference
	 * returned by getDatafromCache also sees later fills.
	 */
	private ArrayList<KLineNode> minList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> dayList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> fdayList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> weekList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> monthList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> yearList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> k5minList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> k15minList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> k30minList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> k60minList = new ArrayList<KLineNode>();
	private ArrayList<KLineNode> yearKList = new ArrayList<KLineNode>();

	/**
	 * Delegates to setDataToCache, so a new instance holds one filled period while every other
	 * list starts empty with a 0 stamp.
	 */
	public DMStockData(long refreshtime, int code, List<KLineNode> list) {
		setDataToCache(refreshtime, code, list);
	}

	/**
	 * Returns false only when the stored fill time lies after a cutoff computed from the clock:
	 * 15:00 today if that has passed, otherwise 15:00 the day before. On Saturday, on Sunday and
	 * before 9:29 on Monday, the cutoff reaches back to Friday 15:00. Android Time numbers weekDay
	 * 0 as Sunday and 6 as Saturday.
	 */
	private boolean isDailyRefresh(int code) {
		long now = System.currentTimeMillis();
		Time nowTime = new Time();
		nowTime.set(now);

		long lastfresh_t = 0;
		if (code == R.string.kline_minute) {
			lastfresh_t = lastrefresh_kmin;
		} else if (code == R.string.kline_day) {
			lastfresh_t = lastrefresh_kday;
		} else if (code == R.string.kline_5min) {
			lastfresh_t = lastrefresh_k5min;
		} else if (code == R.string.kline_15min) {
			lastfresh_t = lastrefresh_k15min;
		} else if (code == R.string.kline_30min) {
			lastfresh_t = lastrefresh_k30min;
		} else if (code == R.string.kline_60min) {
			lastfresh_t = lastrefresh_k60min;
		} else
			lastfresh_t = lastrefresh_kfday;

		if (lastfresh_t == 0) {
			return true;
		}

		// 交易时段内总是刷新
		if (nowTime.weekDay != 0 && nowTime.weekDay != 6 && ((nowTime.hour == 9 && nowTime.minute > 29) || (nowTime.hour > 9 && nowTime.hour < 15)))
			return true;

		// Reached only outside 9:30 to 14:59 on weekDay 1 to 5. For Tuesday to Thursday, diff is
		// the span back to the last 15:00: at 16:20 it is 80 minutes, giving 15:00 today, and at
		// 08:00 it is (8+9)*60 = 1020 minutes, giving 15:00 the day before.
		if (nowTime.weekDay != 1 && nowTime.weekDay != 5 && nowTime.weekDay != 6 && nowTime.weekDay != 0) {
			long diff = (nowTime.hour >= 15 ? (nowTime.hour - 15) * 60 + nowTime.minute : (nowTime.hour + 9) * 60 + nowTime.minute) * 60 * 1000;
			Time lastfresh = new Time();
			lastfresh.set(now - diff);
			Time lastfreshTime = new Time();
			lastfreshTime.set(lastfresh_t);
			// A fill later than the cutoff already holds the data up to that cutoff, so no reload
			// is needed.
			if (lastfresh.before(lastfreshTime))
				return false;
		} else {
			// Monday, Friday, Saturday and Sunday land here. Saturday steps back
			// (hour+9)*60+minute minutes and Sunday one day more, so both reach Friday 15:00;
			// Monday before 9:29 adds two days for the same result. The largest int product is
			// about 240 million, below 2^31, so nothing overflows before widening to long.
			long diff = 0;
			if (nowTime.weekDay == 1 && ((nowTime.hour == 9 && nowTime.minute < 29) || nowTime.hour < 9))
				diff = (2 * 24 * 60 * 60 * 1000) + ((nowTime.hour + 9) * 60 + nowTime.minute) * 60 * 1000;
			else
				diff = (nowTime.weekDay == 6 ? (nowTime.hour + 9) * 60 + nowTime.minute : (nowTime.weekDay == 0 ? (nowTime.hour + 9) * 60 + nowTime.minute + 24 * 60 : (nowTime.hour >= 15 ? (nowTime.hour - 15) * 60 + nowTime.minute : (nowTime.hour + 9) * 60 + nowTime.minute))) * 60 * 1000;

			Time lastfresh = new Time();
			lastfresh.set(now - diff);
			Time lastfreshTime = new Time();
			lastfreshTime.set(lastfresh_t);
			if (lastfresh.before(lastfreshTime))
				return false;
		}
		// Also reached when the stamp is before the cutoff, meaning the data past that cutoff is
		// not cached yet.
		return true;
	}

	/**
	 * Returns false when the stored fill falls on today's date, or, on Saturday, Sunday or Monday,
	 * on the date of the preceding Friday. Codes other than week, month, oneyear and year leave
	 * the stamp at 0 and always report stale.
	 */
	private boolean isMonthRefresh(int code) {
		long now = System.currentTimeMillis();
		Time nowTime = new Time();
		nowTime.set(now);

		long lastfresh_t = 0;
		if (code == R.string.kline_week) {
			lastfresh_t = lastrefresh_kweek;
		} else if (code == R.string.kline_month) {
			lastfresh_t = lastrefresh_kmonth;
		} else if (code == R.string.kline_oneyear) {
			lastfresh_t = lastrefresh_kyear;
		} else if (code == R.string.kline_year) {
			lastfresh_t = lastrefresh_kyearK;
		}
		if (lastfresh_t == 0) {
			return true;
		}

		// 如果相同，不需要加载
		Time lastfresh = new Time();
		lastfresh.set(lastfresh_t);
		// Only year, month and monthDay are compared, so a fill at 00:01 and a check at 23:59 on
		// the same date count as fresh.
		if ((lastfresh.year == nowTime.year) && (lastfresh.month == nowTime.month) && (lastfresh.monthDay == nowTime.monthDay))
			return false;

		// 与向前回推一到三天的日期比较，相同则不需要加载
		if (nowTime.weekDay == 6 || nowTime.weekDay == 0 || nowTime.weekDay == 1) {
			Time lastTradeDay = new Time();
			// weekDay 6, 0 and 1 step back 1, 2 and 3 days, so all three land on the same weekDay
			// 5 date.
			if (nowTime.weekDay == 6)
				lastTradeDay.set(now - 24 * 60 * 60 * 1000);
			else if (nowTime.weekDay == 0)
				lastTradeDay.set(now - 2 * 24 * 60 * 60 * 1000);
			else
				lastTradeDay.set(now - 3 * 24 * 60 * 60 * 1000);
			// For example, a check on Monday compares against the date three days back, so a fill
			// made on the Friday before still counts as fresh.
			if ((lastfresh.year == lastTradeDay.year) && (lastfresh.month == lastTradeDay.month) && (lastfresh.monthDay == lastTradeDay.monthDay))
				return false;
		}
		return true;
	}

	/**
	 * Returns the live cached list itself, so a caller that modifies it changes the cache; an
	 * unknown code yields null.
	 */
	public ArrayList<KLineNode> getDatafromCache(int code) {
		if (code == R.string.kline_minute) {
			return minList;
		} else if (code == R.string.kline_day) {
			return dayList;
		} else if (code == R.string.kline_week) {
			return weekList;
		} else if (code == R.string.kline_month) {
			return monthList;
		} else if (code == R.string.kline_oneyear) {
			return yearList;
		} else if (code == R.string.kline_5min) {
			return k5minList;
		} else if (code == R.string.kline_15min) {
			return k15minList;
		} else if (code == R.string.kline_30min) {
			return k30minList;
		} else if (code == R.string.kline_60min) {
			return k60minList;
		} else if (code == R.string.kline_year) {
			return yearKList;
		}
		return null;
	}

	/**
	 * 根据K线类型判断缓存是否需要刷新
	 */
	public boolean isNeedtoRefresh(int code) {
		// The six minute-based and daily codes use the 15:00 cutoff rule; every other code,
		// unknown ones included, goes to the date rule.
		if (code == R.string.kline_minute || code == R.string.kline_day || code == R.string.kline_5min || code == R.string.kline_15min || code == R.string.kline_30min || code == R.string.kline_60min)
			return isDailyRefresh(code);
		else
			return isMonthRefresh(code);
	}

	/**
	 * Clears the period's list before copying from list, so passing back the very list this cache
	 * returned for the same code leaves it empty. A null list throws at addAll after both stamps
	 * are already written.
	 */
	public void setDataToCache(long refreshtime, int code, List<KLineNode> list) {
		lastrefresh = refreshtime;
		if (code == R.string.kline_minute) {
			lastrefresh_kmin = refreshtime;
			minList.clear();
			minList.addAll(list);
		} else if (code == R.string.kline_day) {
			lastrefresh_kday = refreshtime;
			dayList.clear();
			dayList.addAll(list);
		} else if (code == R.string.kline_week) {
			lastrefresh_kweek = refreshtime;
			weekList.clear();
			weekList.addAll(list);
		} else if (code == R.string.kline_month) {
			lastrefresh_kmonth = refreshtime;
			monthList.clear();
			monthList.addAll(list);
		} else if (code == R.string.kline_oneyear) {
			lastrefresh_kyear = refreshtime;
			yearList.clear();
			yearList.addAll(list);
		} else if (code == R.string.kline_5min) {
			lastrefresh_k5min = refreshtime;
			k5minList.clear();
			k5minList.addAll(list);
		} else if (code == R.string.kline_15min) {
			lastrefresh_k15min = refreshtime;
			k15minList.clear();
			k15minList.addAll(list);
		} else if (code == R.string.kline_30min) {
			lastrefresh_k30min = refreshtime;
			k30minList.clear();
			k30minList.addAll(list);
		} else if (code == R.string.kline_60min) {
			lastrefresh_k60min = refreshtime;
			k60minList.clear();
			k60minList.addAll(list);
		} else if (code == R.string.kline_year) {
			lastrefresh_kyearK = refreshtime;
			yearKList.clear();
			yearKList.addAll(list);
		}
	}

}
