/*
 * Lets the user pick a date range, either one of the DateType presets or a custom range from two
 * chained year-month-day pickers. Each choice is sent to the handler as the DateType, and the
 * screen leaves afterwards if finishOnSelect is set. For a custom range the start date is kept in
 * a field between the two picker results, request 13 for the start and 14 for the end.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.financial.enums.DateType;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class DateRangeFragment extends CommonListFragment {
	private Calendar startCalendar;
	private Calendar endCalendar;
	private boolean finishOnSelect = true;
	private String title = "时间范围选择界面";

	public DateRangeFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
		super(mActivity, handler);
	}

	public DateRangeFragment(CommonListActivity mActivity, RefreshRequestHandler handler,
			boolean finishOnSelect,
			String title) {
		super(mActivity, handler);
		this.finishOnSelect = finishOnSelect;
		this.title = title;
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		DateType[] values = DateType.values();
		for (int i = 0; i < values.length; i++) {
			DateType type = values[i];
			// The row id is the enum's ordinal index, which onCmdItemClicked uses to look the type
			// up again.
			items.add(new CommandItem(i, type.getName()));
		}
	}

	@Override
	public String getPromptText() {
		return title;
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		DateType type = DateType.values()[item.cmdStrId];
		if (type == DateType.Custom) {
			DialogHelper.startYearMonthDayPicker(mActivity, 13);// 选择开始日期
		} else {
			// Presets compute their own range through setCalendar before being passed on.
			type.setCalendar();
			this.handler.onRefreshRequest(type);
			if (finishOnSelect)
				mActivity.back();
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (result == Activity.RESULT_OK && (request == 13 || request == 14)) {
			int y = data.getIntExtra("SelectResult1", 0);
			int m = data.getIntExtra("SelectResult2", 0);
			int d = data.getIntExtra("SelectResult3", 0);

			Calendar cal = Calendar.getInstance();

			// Clearing keeps the current clock time out of the time-of-day fields: midnight.
			cal.clear();
			cal.set(Calendar.YEAR, y);
			cal.set(Calendar.MONTH, m - 1); // 0-based
			cal.set(Calendar.DATE, d);

			// The start picker's result launches the end picker, so the range is always chosen
			// start first.
			if (request == 13) {
				this.startCalendar = cal;

				DialogHelper.startYearMonthDayPicker(mActivity, 14);// 选择结束日期
			} else {
				// Moving the end to midnight of the following day makes it an exclusive bound
				// covering the whole chosen day, e.g. picking day 5 gives midnight at the start of
				// day 6.
				cal.add(Calendar.DATE, 1); // 结束日期的处理
				this.endCalendar = cal;

				// DateType.Custom is a single enum constant, so the range is stored on it and
				// shared by everyone who reads it.
				DateType customDateType = DateType.Custom;
				customDateType.setStartCalendar(startCalendar);
				customDateType.setEndCalendar(endCalendar);

				this.handler.onRefreshRequest(customDateType);
				if (finishOnSelect)
					mActivity.back();
			}
		}
	}
}
