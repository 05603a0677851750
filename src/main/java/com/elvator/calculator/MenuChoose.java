/*
 * Builds the calculator's "more" menu as nested list pages. The first page toggles the stored
 * CalculatorMode between 1 and 2, or opens the history page. The history page loads saved
 * calculations from a BookManager into HistoryItem rows. Choosing a row, or flinging right on the
 * selected one, opens a per-record page to copy, delete or clear. The BookManager is opened on
 * first use of the history page and closed in onDestroy.
 */
package com.elvator.calculator;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.AppContextHolder;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.Config;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import db.BookManager;

public class MenuChoose extends CommonListActivity {
	/**
	 * Null until showHistory first runs; every later page reuses this one instance.
	 */
	private BookManager historyDb;

	/**
	 * One saved calculation, with its fields fixed at construction from a cursor row.
	 */
	private class HistoryItem extends BaseItem2 {
		private final int id;
		private final String expression;
		private final String result;
		private final long timestamp;

		HistoryItem(final int id, final String exp, final String res, final long ts) {
			this.id = id;
			expression = exp;
			result = res;
			timestamp = ts;
		}

		/**
		 * The derived texts are kept out of fastjson serialization.
		 */
		@JSONField(serialize = false)
		@Override
		protected String getDescription() {
			return AppContextHolder.formatTime(MenuChoose.this, timestamp, false);
		}

		@JSONField(serialize = false)
		@Override
		protected String getItem() {
			return expression + " = " + result;
		}

		@JSONField(serialize = false)
		@Override
		protected String getSpeakString() {
			// A leading minus sign is spoken as "negative", all other operators by name
			String expression = this.expression.startsWith("-") ? "负" + this.expression.substring(1) : this.expression;

			// This runs after the leading-minus check, so "-3+2*4" becomes "负3加2乘4", while an
			// inner minus as in "5-1" becomes "5减1".
			expression = expression.replace("-", "减").replace("+", "加")
					.replace("*", "乘").replace("/", "除");

			return "[n2]" + expression + " = " + result + "，" + AppContextHolder.formatTime(MenuChoose.this, timestamp, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(List<BaseItem2> mData) {
				// Mode 2 is assumed when nothing is stored, so the first label then offers the old
				// version.
				final int oldMode = Config.getInstance().GInt("CalculatorMode", 2);

				mData.add(new CommandItem(0, "切换为" + MenuChoose.this.getString(oldMode == 1 ? R.string.new_version : R.string.old_version)));
				mData.add(new CommandItem(1, "历史记录"));
			}

			@Override
			public String getPromptText() {
				return "更多界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem cmdItem) {
				switch (cmdItem.cmdStrId) {
					case 0: {
						final int oldMode = Config.getInstance().GInt("CalculatorMode", 2);

						// Any stored value other than 1 switches to 1, and 1 switches to 2;
						// saveToFile then persists the change.
						Config.getInstance().PInt("CalculatorMode", oldMode == 1 ? 2 : 1);
						Config.getInstance().saveToFile();

						Fusion.syncForceTTS("切换成功");
						mActivity.back();

						break;
					}
					case 1:
						showHistory();
						break;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The database exists only if the history page was opened.
		if (historyDb != null) {
			historyDb.close();
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Only a delete key released within one second of its press counts as a right fling on the
		// current page; the event still goes on to the superclass either way.
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getEventTime() - event.getDownTime() < 1000) {
			getCurrentLevel().getCurrentPage().onRightFling();
		}

		return super.onKeyUp(keyCode, event);
	}

	private void showHistory() {
		if (historyDb == null) {
			historyDb = new BookManager(this);
		}

		// With nothing stored, no page is entered and the user stays on the menu.
		if (historyDb.isEmpty()) {
			Fusion.syncTTS("没有任何历史记录");

			return;
		}

		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(final List<BaseItem2> mData) {
				// Columns are read by position as id, expression, result and timestamp, and the
				// cursor is closed once all rows are added.
				final Cursor cursor = historyDb.queryAll();

				while (cursor.moveToNext()) {
					int id = cursor.getInt(0);
					String exp = cursor.getString(1);
					String res = cursor.getString(2);
					long ts = cursor.getLong(3);

					mData.add(new HistoryItem(id, exp, res, ts));
				}

				cursor.close();
			}

			@Override
			public String getPromptText() {
				return "历史记录界面";
			}

			@Override
			public void onDataItemClicked(final BaseItem2 dataItem) {
				// The cast relies on this page holding only HistoryItem rows.
				HistoryItem item = (HistoryItem) dataItem;
				showRecordMenu(item);
			}

			@Override
			public void onRightFling() {
				// The fling acts on the list's selected row, not a clicked one; any other item, or
				// no selection, is refused with a spoken hint.
				BaseItem2 item = MenuChoose.this.mListView.getSelectedListItem();

				if (item != null && item instanceof HistoryItem) {
					HistoryItem hitem = (HistoryItem) item;
					showRecordMenu(hitem);
				} else {
					Fusion.syncTTS("请选中一个记录后再试");
				}
			}
		});
	}

	private void showRecordMenu(final HistoryItem item) {
		enter(new CommonListFragment(this) {
			@Override
			public void fillListView(final List<BaseItem2> mData) {
				mData.add(new CommandItem(0, "复制结果"));
				mData.add(new CommandItem(1, "复制算式"));
				mData.add(new CommandItem(2, "删除"));
				mData.add(new CommandItem(3, "清空"));
			}

			@Override
			public String getPromptText() {
				return "历史记录操作界面";
			}

			@Override
			public void onCmdItemClicked(final CommandItem cmdItem) {
				switch (cmdItem.cmdStrId) {
					case 0:
						Util2.copyText(item.result, mActivity);
						Fusion.syncForceTTS("复制成功");
						break;
					case 1:
						Util2.copyText(item.expression, mActivity);
						Fusion.syncForceTTS("复制成功");
						break;
					case 2:
						// After a delete, an emptied history goes back two levels at once,
						// skipping the now empty list; otherwise it returns to the history list.
						historyDb.delete(item.id);
						Fusion.syncForceTTS("已删除");
						if (historyDb.isEmpty()) {
							mActivity.notifyBackToPreviousLevel(mActivity, 2);
						} else {
							mActivity.back();
						}
						break;
					case 3:
						// Clearing happens only on a positive answer; cancelling keeps the record
						// menu open.
						ConfirmDialog.open(mActivity, "确认要清空所有历史记录吗？", "清空", new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(final boolean positive) {
								if (positive) {
									historyDb.clear();
									Fusion.syncForceTTS("已清空");
									mActivity.notifyBackToPreviousLevel(mActivity, 2);
								}
							}
						});
						break;
				}
			}
		});
	}
}
