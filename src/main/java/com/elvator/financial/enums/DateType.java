/*
 * Named date ranges whose bounds are computed on request. setCalendar sets start to local midnight
 * today and end to the next midnight (exclusive), then shifts both for the constant. Both
 * calendars are null until setCalendar or the setters run, so the getters need one of them first.
 * The calendars live on shared enum constants, so every caller sees the last values set.
 */
package com.elvator.financial.enums;

import java.util.Calendar;
import java.util.Date;

public enum DateType {
	Today("今天"), Yesterday("昨天"),

	Past7Days("近7天"), Past30Days("近30天"),

	ThisWeek("本周"), LastWeek("上周"),

	ThisMonth("本月"), LastMonth("上月"),

	ThisQuarter("本季度"),
	
	ThisYear("本年"), LastYear("去年"),
	
	Custom("自定义时间");

	private Calendar endCalendar;

	private Calendar startCalendar;

	private final String name;

	DateType(String name) {
		this.name = name;
	}

	public Date getEndDate() {
		return endCalendar.getTime();
	}

	public String getName() {
		return name;
	}

	public Date getStartDate() {
		return startCalendar.getTime();
	}

	/**
	 * Custom returns early and keeps whatever the setters supplied.
	 */
	public void setCalendar() {
		if (this == Custom) {
			return;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		this.startCalendar = calendar;

		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 1);

		this.endCalendar = calendar;

		switch (this) {
		case Today:
			break;
		case Yesterday:
			startCalendar.add(Calendar.DATE, -1);
			endCalendar.add(Calendar.DATE, -1);
			break;
		case Past7Days:
			// Six days back, plus today up to the exclusive end at tomorrow's midnight, spans
			// seven days.
			startCalendar.add(Calendar.DATE, -6);
			break;
		case Past30Days:
			startCalendar.add(Calendar.DATE, -29);
			break;
		case ThisWeek:
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; mapping Sunday to 8 makes weeks start
			// on Monday, so Wednesday (4) moves start by 2-4=-2.
			int day = startCalendar.get(Calendar.DAY_OF_WEEK);

			if (day == Calendar.SUNDAY) {
				day = 8;
			}

			startCalendar.add(Calendar.DATE, 2 - day);

			break;
		case LastWeek:
			day = startCalendar.get(Calendar.DAY_OF_WEEK);

			if (day == Calendar.SUNDAY) {
				day = 8;
			}

			// Seven days before this week's Monday.
			startCalendar.add(Calendar.DATE, 2 - day - 7);

			// end is exclusive: Monday of the current week
			endCalendar.add(Calendar.DATE, 2 - day - 1);
			break;
		case ThisMonth:
			startCalendar.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case LastMonth:
			startCalendar.add(Calendar.MONTH, -1);
			startCalendar.set(Calendar.DAY_OF_MONTH, 1);
			// Tomorrow minus one day is today, and setting day 1 gives this month's first day as
			// the exclusive end.
			endCalendar.add(Calendar.DATE, -1);
			endCalendar.set(Calendar.DAY_OF_MONTH, 1);
			break;
			
		case ThisQuarter:
			// Integer division rounds the zero-based month down to the quarter's first month, e.g.
			// May (4) gives 3, April.
			int index = startCalendar.get(Calendar.MONTH) / 3 * 3;
			startCalendar.set(Calendar.MONTH, index);
			startCalendar.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case ThisYear:
			startCalendar.set(Calendar.MONTH, 0);
			startCalendar.set(Calendar.DAY_OF_MONTH, 1);
			break;
		case LastYear:
			startCalendar.set(Calendar.MONTH, 0);
			startCalendar.set(Calendar.DAY_OF_MONTH, 1);
			startCalendar.add(Calendar.YEAR, -1);

			// Back to today, then January 1 of this year as the exclusive end.
			endCalendar.add(Calendar.DATE, -1);
			endCalendar.set(Calendar.MONTH, 0);
			endCalendar.set(Calendar.DAY_OF_MONTH, 1);
			break;
		default:
			break;
		}

	}

	public void setEndCalendar(Calendar endCalendar) {
		this.endCalendar = endCalendar;
	}

	public void setStartCalendar(Calendar startCalendar) {
		this.startCalendar = startCalendar;
	}

}
