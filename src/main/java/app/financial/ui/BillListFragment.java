/*
 * Builds the main bill page: fixed rows for budget, month, week and day totals, followed by
 * today's individual records. The totals come from LiveData sums that the constructor observes.
 * Each setter stores its value, turning null into 0, and calls scheduleRefresh, so bursts of
 * updates become one redraw through fillListView. fillListView also calls loadAccountType, which
 * keeps the subscription to today's records in step with the date ordering. The fixed rows open
 * editors or nested paged pages, and those pages drill down to a record list through
 * showRecordsBetween and showFlowList.
 */
package app.financial.ui;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.MainActivity;
import com.elvator.financial.db.CountDateMoneyEntity;
import com.elvator.financial.db.CountMonthMoneyEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureDao;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BillListFragment extends MainFragment {
	private float monthIncome, monthExpense;
	private float weekIncome, weekExpense;
	private float todayIncome, todayExpense;
	/**
	 * budgetSpent is added to budgetAmount to get the remaining figure, so it gives a remainder
	 * only when the sum is negative: a budget of 1000 with a sum of -250 shows 750.
	 */
	private float budgetAmount, budgetSpent;
	/**
	 * Ordinal of the date ordering behind the current records subscription. It starts at -1, and
	 * ordinals start at 0, so the first loadAccountType call always subscribes.
	 */
	private int accountTypeIndex = -1;
	/**
	 * Null until the first delivery; until then fillListView adds no record rows.
	 */
	private List<RevenueExpenditureInfo> records;
	private LiveData<List<RevenueExpenditureInfo>> recordsLiveData;

	public BillListFragment(MainActivity activity) {
		super(activity);

		// All subscriptions use the activity as lifecycle owner, and the month, week and day
		// bounds are computed only once, here.
		DatabaseManager.getInstance().budgetDao.observeTotalBudget().observe(activity, this::setBudgetAmount);
		RevenueExpenditureDao revenueExpenditureDao = DatabaseManager.getInstance().revenueExpenditureDao;
		revenueExpenditureDao.sumExpenditureLive(DateFormatter.monthStart(), DateFormatter.monthEnd()).observe(activity, this::setMonthExpense);
		revenueExpenditureDao.sumBudgetExpenditureLive(DateFormatter.monthStart(), DateFormatter.monthEnd()).observe(activity, this::setBudgetSpent);
		revenueExpenditureDao.sumRevenueLive(DateFormatter.monthStart(), DateFormatter.monthEnd()).observe(activity, this::setMonthIncome);

		revenueExpenditureDao.sumExpenditureLive(DateFormatter.weekStart(), DateFormatter.weekEnd()).observe(activity, this::setWeekExpense);
		revenueExpenditureDao.sumRevenueLive(DateFormatter.weekStart(), DateFormatter.weekEnd()).observe(activity, this::setWeekIncome);

		revenueExpenditureDao.sumExpenditureLive(DateFormatter.dayStart(), DateFormatter.dayEnd()).observe(activity, this::setTodayExpense);
		revenueExpenditureDao.sumRevenueLive(DateFormatter.dayStart(), DateFormatter.dayEnd()).observe(activity, this::setTodayIncome);
	}

	/**
	 * Every sum setter stores its value and calls scheduleRefresh rather than refreshing directly,
	 * so several sums arriving together produce one redraw.
	 */
	private void setWeekIncome(Float aFloat) {
		weekIncome = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	private void setTodayExpense(Float aFloat) {
		todayExpense = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	private void setTodayIncome(Float aFloat) {
		todayIncome = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	/**
	 * Callback from editItem: drops the record from the local list and redraws at once instead of
	 * waiting for the LiveData.
	 */
	private void removeRecord(Object record) {
		records.remove(record);
		refreshFragment();
	}

	private void setRecords(List<RevenueExpenditureInfo> records) {
		this.records = records;
		scheduleRefresh();
	}

	/**
	 * Runs on every fillListView; comparing the ordinal stops redraws caused by setRecords from
	 * subscribing again.
	 */
	private void loadAccountType() {
		int orderIndex = DatabaseManager.getInstance().getDateOrderType().ordinal();
		// Re-subscribe to today's records only when the ordering changed
		if (accountTypeIndex != orderIndex) {
			MainActivity activity = (MainActivity) mActivity;
			// Old observers are removed first so a list in the previous ordering cannot overwrite
			// the new one.
			if (recordsLiveData != null) {
				recordsLiveData.removeObservers(activity);
			}
			accountTypeIndex = orderIndex;
			recordsLiveData = DatabaseManager.getInstance().revenueExpenditureDao
					.listByDateRangeLive(DateFormatter.dayStart(), DateFormatter.dayEnd(), accountTypeIndex);
			recordsLiveData.observe(activity, this::setRecords);
		}
	}

	/**
	 * byWeek true starts at the week start with pages of 7; false has no start bound and pages of
	 * 30. The three labels come from stepping one calendar back a day at a time and are compared
	 * with each row's dateStr.
	 */
	private void showDailyStats(boolean byWeek) {
		Calendar calendar = Calendar.getInstance();
		final String todayStr = DateFormatter.formatDate(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		final String yesterdayStr = DateFormatter.formatDate(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		final String beforeYesterdayStr = DateFormatter.formatDate(calendar.getTime());

		mActivity.enter(new CommonListFragment(mActivity) {
			private List<CountDateMoneyEntity> dailyRecords;
			private boolean hasMore;
			private int page;
			private final int pageSize = byWeek ? 7 : 30;

			{
				page = 0;
				hasMore = false;
			}

			// An empty first page speaks a notice and backs out of the page just entered;
			// otherwise page becomes 1, so the next load starts at offset pageSize.
			private void onFirstPageLoaded(List<CountDateMoneyEntity> data) {
				if (Fusion.isEmpty(data)) {
					Fusion.syncForceTTS("没有找到任何相关数据");
					mActivity.back();
				} else {
					page++;
					dailyRecords = new ArrayList<>();
					dailyRecords.addAll(data);
					hasMore = data.size() >= 30;
					refreshFragment();
				}
			}
			// A later page replaces dailyRecords instead of appending, so row ids still index
			// directly into the list shown.
			private void onNextPageLoaded(List<CountDateMoneyEntity> data) {
				if (Fusion.isEmpty(data)) {
					Fusion.syncForceTTS("没有更多数据了");
					hasMore = false;
				} else {
					page++;
					dailyRecords = new ArrayList<>();
					dailyRecords.addAll(data);
					hasMore = data.size() >= 30;
				}
				refreshFragment();
			}

			@Override
			public void fillListView(List<BaseItem2> cmdItems) {
				// The first draw has no data, so it starts the query and adds no rows;
				// onFirstPageLoaded then redraws with the result.
				if (dailyRecords == null) {
					DatabaseManager.getInstance().queryDayMoneyCountAsync(
							byWeek ? DateFormatter.weekStart() : null, 0, pageSize, this::onFirstPageLoaded);
				} else {
					for (int i = 0; i < dailyRecords.size(); i++) {
						CountDateMoneyEntity item = dailyRecords.get(i);
						String dateStr = item.dateStr;
						// Relabeling changes only the text shown; dailyRecords keeps the raw date
						// string, which the click handler parses.
						if (TextUtils.equals(dateStr, todayStr)) {
							dateStr = "今天";
						} else if (TextUtils.equals(dateStr, yesterdayStr)) {
							dateStr = "昨天";
						} else if (TextUtils.equals(dateStr, beforeYesterdayStr)) {
							dateStr = "前天";
						}
						// When both amounts are zero the expense branch is used, so the row reads
						// 支出0.00元.
						if (item.revenue != 0 && item.expenditure != 0) {
							cmdItems.add(new CommandItem(i, String.format("%s，收入%.2f元，支出%.2f元",
									dateStr, item.revenue, item.expenditure)));
						} else if (item.revenue != 0) {
							cmdItems.add(new CommandItem(i, String.format("%s，收入%.2f元",
									dateStr, item.revenue)));
						} else {
							cmdItems.add(new CommandItem(i, String.format("%s，支出%.2f元",
									dateStr, item.expenditure)));
						}
					}
				}
				// Command id -1 is the "load more" entry
				if (hasMore) {
					cmdItems.add(new CommandItem(-1, "加载更多"));
				}
			}

			@Override
			public String getPromptText() {
				return "日收支界面";
			}

			@Override
			public void onCmdItemClicked(final CommandItem cmdItem) {
				if (cmdItem.cmdStrId == -1) {
					// The offset is page times pageSize: with pages of 30 and page 2, the query
					// skips 60 rows.
					DatabaseManager.getInstance().queryDayMoneyCountAsync(
							null, page * pageSize, pageSize, this::onNextPageLoaded);
				} else {
					// The raw date must be four year digits, one separator, the month up to 月,
					// then the day between 月 and 日.
					final String dateStr = dailyRecords.get(cmdItem.cmdStrId).dateStr;
					final int year = Integer.valueOf(dateStr.substring(0, 4));
					final int month = Integer.valueOf(dateStr.substring(5, dateStr.indexOf("月")));
					final int day = Integer.valueOf(dateStr.substring(dateStr.indexOf("月") + 1, dateStr.indexOf("日")));
					// The second calendar is moved one day forward, so the pair spans that whole
					// day.
					final Calendar t0 = DateFormatter.dayCalendar(year, month, day);
					final Calendar t1 = DateFormatter.dayCalendar(year, month, day);
					t1.add(Calendar.DATE, 1);
					showRecordsBetween(t0.getTimeInMillis(), t1.getTimeInMillis());
				}
			}
		});
	}

	private void showMonthlyStats() {
		mActivity.enter(new CommonListFragment(mActivity) {
			private List<CountMonthMoneyEntity> monthlyRecords;
			private final int pageSize = 30;
			private int page = 0;
			private boolean hasMore = false;

			private void onFirstPageLoaded(List<CountMonthMoneyEntity> data) {
				if (Fusion.isEmpty(data)) {
					Fusion.syncForceTTS("没有找到任何月结余数据");
					mActivity.back();
				} else {
					page++;
					monthlyRecords = new ArrayList<>();
					monthlyRecords.addAll(data);
					hasMore = data.size() >= pageSize;
					refreshFragment();
				}
			}
			private void onNextPageLoaded(List<CountMonthMoneyEntity> data) {
				if (Fusion.isEmpty(data)) {
					Fusion.syncForceTTS("没有更多数据了");
					hasMore = false;
				} else {
					page++;
					monthlyRecords = new ArrayList<>();
					monthlyRecords.addAll(data);
					hasMore = data.size() >= pageSize;
				}
				refreshFragment();
			}

			@Override
			public void fillListView(List<BaseItem2> cmdItems) {
				if (monthlyRecords == null) {
					DatabaseManager.getInstance().queryMonthMoneyCountAsync(0, pageSize, this::onFirstPageLoaded);
				} else {
					for (int i = 0; i < monthlyRecords.size(); i++) {
						CountMonthMoneyEntity item = monthlyRecords.get(i);
						// A month balance appears only when a total budget is set. It uses the
						// current budgetAmount plus that month's budgetExpenditure, so every month
						// is measured against today's budget.
						cmdItems.add(new CommandItem(i, budgetAmount <= 0 ? item.month :
								String.format("%s结余%.2f元", item.month, budgetAmount + item.budgetExpenditure),
								String.format("月收入: %.2f元 月支出: %.2f元", item.revenue, item.expenditure)));
					}
				}
				if (hasMore) {
					cmdItems.add(new CommandItem(-1, "加载更多"));
				}
			}

			@Override
			public String getPromptText() {
				return "每月结余界面";
			}

			@Override
			public void onCmdItemClicked(final CommandItem cmdItem) {
				if (cmdItem.cmdStrId == -1) {
					DatabaseManager.getInstance().queryMonthMoneyCountAsync(page * pageSize, pageSize, this::onNextPageLoaded);
				} else {
					final String month = monthlyRecords.get(cmdItem.cmdStrId).month;
					final int year = Integer.valueOf(month.substring(0, 4));
					final int mon = Integer.valueOf(month.substring(5, month.indexOf("月")));
					// t0 and t1 bound the whole month; the callback lists that month's records and
					// ignores the object it receives.
					Calendar t0 = DateFormatter.monthCalendar(year, mon);
					Calendar t1 = DateFormatter.monthCalendar(year, mon);
					t1.add(Calendar.MONTH, 1);
					FoldingStatFragment.openStatistics(mActivity, t0.getTimeInMillis(), t1.getTimeInMillis(),
							null, null, null, null, null, null, null, o -> showMonthRecords(t0, t1, o));
				}
			}

			private void showMonthRecords(Calendar t0, Calendar t1, Object entity) {
				BillListFragment.this.showRecordsBetween(t0.getTimeInMillis(), t1.getTimeInMillis());
			}
		});
	}

	private void showRecordsBetween(long start, long end) {
		DatabaseManager.getInstance().queryRangeMoneyCountAsync(start, end, this::showFlowList);
	}

	private void showFlowList(List<RevenueExpenditureInfo> recordList) {
		// An empty result only speaks a notice and stays on the current page.
		if (Fusion.isEmpty(recordList)) {
			Fusion.syncTTS("没有相关流水");
		} else {
			mActivity.enter(new CashFlowFragment(mActivity, recordList));
		}
	}

	private void setBudgetAmount(Float aFloat) {
		budgetAmount = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	private void setMonthExpense(Float aFloat) {
		monthExpense = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	private void setBudgetSpent(Float aFloat) {
		budgetSpent = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	private void setMonthIncome(Float aFloat) {
		monthIncome = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	private void setWeekExpense(Float aFloat) {
		weekExpense = aFloat == null ? 0 : aFloat;
		scheduleRefresh();
	}

	@Override
	protected String getTitle() {
		return "账单";
	}

	@Override
	public void fillListView(List<BaseItem2> cmdItems) {
		// The parent's rows come first, then loadAccountType may start or swap the records
		// subscription before the fixed rows are added.
		super.fillListView(cmdItems);
		loadAccountType();

		// Fixed commands use ids -1 to -6 and go to onCmdItemClicked; record rows are
		// RevenueExpenditureListItem objects and go to onDataItemClicked.
		cmdItems.add(new CommandItem(-1, "支一笔", HelpInfoPrefs.getInstance().helpTextOrNull("点击可进行支出记账；")));
		cmdItems.add(new CommandItem(-2, "收一笔", HelpInfoPrefs.getInstance().helpTextOrNull("点击可进行收入记账；")));
		// The remainder is shown only when budgetAmount is above 0.
		String budgetName = String.format("总预算:%.2f元 %s", budgetAmount, budgetAmount <= 0 ? "" :
				String.format("剩余:%.2f元 ", budgetAmount + budgetSpent));
		cmdItems.add(new CommandItem(-3, budgetName, HelpInfoPrefs.getInstance().helpTextOrNull("用于管理每月的开支预算；")));
		// The balance adds the two sums, so it relies on the expense sum being negative: 3000
		// income and -1200 expense read 1800.
		cmdItems.add(new CommandItem(-4, String.format("月结余: %.2f元", monthIncome + monthExpense),
				String.format("月收入: %.2f元 月支出: %.2f元", monthIncome, monthExpense)));
		cmdItems.add(new CommandItem(-5, String.format("本周收入: %.2f元 本周支出: %.2f元", weekIncome, weekExpense)));
		cmdItems.add(new CommandItem(-6, String.format("今日收入: %.2f元 今日支出: %.2f元", todayIncome, todayExpense)));
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				RevenueExpenditureInfo item = records.get(i);
				cmdItems.add(new RevenueExpenditureListItem(item));
			}
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
			case -1:
				mActivity.enter(new EntryEditFragment(mActivity, false));
				break;

			case -2:
				mActivity.enter(new EntryEditFragment(mActivity, true));
				break;

			case -3:
				mActivity.enter(new BudgetSettingFragment(mActivity));
				break;

			case -4:
				showMonthlyStats();
				break;

			case -5:
				showDailyStats(true);
				break;

			case -6:
				showDailyStats(false);
				break;
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (item instanceof RevenueExpenditureListItem) {
			RevenueExpenditureListItem listItem = (RevenueExpenditureListItem) item;
			listItem.enterEditor(mActivity);
		}
	}

	@Override
	public void onRightFling() {
		// Only a selected record row can be edited, and editItem receives removeRecord as its
		// callback.
		BaseItem2 selectedListItem = mActivity.mListView.getSelectedListItem();
		if (selectedListItem != null && selectedListItem instanceof RevenueExpenditureListItem) {
			((RevenueExpenditureListItem) selectedListItem).editItem(mActivity, this::removeRecord);
		}
	}
}
