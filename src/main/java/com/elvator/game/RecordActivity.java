/*
 * Shows recent game records as a two-level list: the top level has one row per group of records
 * sharing a level id, plus an optional "加载更多" row, and clicking a group with several records opens
 * a detail level listing each one. The first batch arrives as bytes in the launching intent's
 * "data" extra. Further pages are requested with the count already loaded and come back as packets
 * with cmdId 635. parseRecords decodes both into recordGroups and sets hasMore, and the handler
 * then rebuilds the rows.
 */
package com.elvator.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import app.qualavik.DisabledExchangeItem;

import app.game.GameConnection;
import app.game.GameController;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录界面
 */
public class RecordActivity extends GameListTouchFormActivity {

	/**
	 * Message 1 rebuilds the top-level rows from recordGroups and refreshes the adapter; packet
	 * handling sends this message instead of touching the list itself.
	 */
	@SuppressLint("HandlerLeak")
	private Handler historyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				recordListUpdater.doSomethingWithItemList();
				if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
			}
		}
	};

	private byte[] responseData = null;
	private final ArrayList<RecordGroup> recordGroups = new ArrayList<RecordGroup>();
	/**
	 * Group listed by the detail level, set just before that level is entered.
	 */
	private RecordGroup selectedGroup = null;
	/**
	 * Running total of the record counts read from batch headers, sent as the offset of the next
	 * page request.
	 */
	private int loadedCount = 0;
	/**
	 * Set from the last parsed batch's completeness check, and cleared when a page reports no
	 * records.
	 */
	private boolean hasMore = false;
	/**
	 * Blocks a second page request until onPacket handles the response.
	 */
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) responseData = intent.getByteArrayExtra("data");
		// The intent batch replaces any existing groups and resets loadedCount to its own count.
		if (responseData != null) parseRecords(responseData, true);
		LevelInfo records = new LevelInfo(null, groupClickListener, recordListUpdater, recordListUpdater);
		records.setStrings(getString(R.string.record_w), getString(R.string.record_w) + "，此界面列出最近的游戏记录，选中查看");
		notifyNewLevelEnter(this, records);
	}

	AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions below recordGroups.size() are groups; position equal to the size is
				// the load-more row.
				if (position < 0 || position > recordGroups.size()) return;
				if (position == recordGroups.size()) {
					// A page is requested only when more exist and none is in flight.
					if (hasMore && !loadingMore) {
						loadingMore = true;
						GameController.queryRewardHistory(loadedCount);
					}
					return;
				}
				RecordGroup group = recordGroups.get(position);
				// A single-record group already shows that record's full summary in its row, so it
				// opens no detail level.
				if (group.records.size() <= 1) return;
				selectedGroup = group;
				LevelInfo detail = new LevelInfo(null, null, detailListUpdater, detailListUpdater);
				detail.setStrings("本局记录", "本局记录，共" + selectedGroup.records.size() + "条，选中查看该局每条记录");
				notifyNewLevelEnter(RecordActivity.this, detail);
			}

	};

	ItemListPreparer recordListUpdater = new ItemListPreparer() {

			@Override
			public void doSomethingWithItemList() {
				mItemList.clear();
				for (int i = 0; i < recordGroups.size(); i++) {
					RecordGroup group = recordGroups.get(i);
					mItemList.add(new DisabledExchangeItem(i, getGroupTitle(i, group), buildGroupSummary(group)));
				}
				// The load-more row is added only when at least one group exists and hasMore is
				// true.
				if (recordGroups.isEmpty()) return;
				if (hasMore) mItemList.add(new DisabledExchangeItem(Integer.MAX_VALUE - 1, "加载更多"));
			}

	};

	ItemListPreparer detailListUpdater = new ItemListPreparer() {

			@Override
			public void doSomethingWithItemList() {
				mItemList.clear();
				if (selectedGroup == null) return;
				for (int i = 0; i < selectedGroup.records.size(); i++) {
					RecordItem record = selectedGroup.records.get(i);
					mItemList.add(new DisabledExchangeItem(i, "第" + (i + 1) + "条:" + record.title, formatRecordSummary(record)));
				}
			}

	};

	@Override
	public void onPacket(Packet packet) {
		// Other command ids go to the base handler unchanged.
		if (packet.cmdId != 635) {
			super.onPacket(packet);
			return;
		}
		byte[] data = packet.body;
		if (data == null || data.length < 4) {
			GameConnection.getInstance().speakMessage("历史记录响应数据异常");
			return;
		}
		// The first four bytes hold the record count; zero or less means the server has nothing
		// more, and the list is refreshed only if earlier records were loaded.
		int count = ByteUtil.readIntAt(data, 0);
		if (count <= 0) {
			if (loadedCount > 0) {
				hasMore = false;
				GameConnection.getInstance().speakMessage("已加载全部记录");
				historyHandler.sendEmptyMessage(1);
			} else {
				hasMore = false;
				GameConnection.getInstance().speakMessage("已加载全部记录");
			}
			loadingMore = false;
			return;
		}
		// A later page is appended, so records whose level id matches an existing group join that
		// group.
		parseRecords(data, false);
		loadingMore = false;
		historyHandler.sendEmptyMessage(1);
	}

	@Override
	public void onBackPressed() {
		// Level 1 is the group list, so back closes the activity there; from the detail level it
		// returns to the groups.
		if (mCurrentLevel <= 1) {
			finish();
		} else {
			notifyBackToPreviousLevel(this);
		}
	}

	private String formatRecordSummary(RecordItem record) {
		return record.text + "，剩余" + record.balance + getRecordCurrencyName(record);
	}

	private String getRecordCurrencyName(RecordItem record) {
		// The currency is "金币" when the record text mentions it, otherwise "点明豆".
		return record.text.contains("金币") ? "金币" : "点明豆";
	}

	/**
	 * Matches on each group's first record, since a group is created around the record that
	 * carries its level id.
	 */
	private RecordGroup findGroupByLevelId(int levelId) {
		for (RecordGroup group : recordGroups) {
			if (!group.records.isEmpty() && group.records.get(0).levelId == levelId) return group;
		}
		return null;
	}

	/**
	 * Example: records "获得" 50 and "失去" 20 in 金币 give netWin 30 and "共2条，净赚30金币，余额…"; text with
	 * neither word leaves the total unchanged.
	 */
	private String buildGroupSummary(RecordGroup group) {
		String currencyName = getListCurrencyName(group.records);
		if (group.records.size() == 1) {
			RecordItem record = group.records.get(0);
			return formatRecordSummary(record);
		}
		int netWin = 0;
		for (RecordItem record : group.records) {
			if (record.text.contains("获得")) {
				netWin += record.amount;
			} else if (record.text.contains("失去")) {
				netWin -= record.amount;
			}
		}
		StringBuilder summary = new StringBuilder();
		summary.append("共").append(group.records.size()).append("条，");
		if (netWin > 0) {
			summary.append("净赚").append(netWin);
		} else if (netWin < 0) {
			summary.append("净赔").append(-netWin);
		} else {
			summary.append("获得0");
		}
		summary.append(currencyName);
		// The balance shown is the group's first record's balance.
		summary.append("，余额").append(group.records.get(0).balance).append(currencyName);
		return summary.toString();
	}

	private String getGroupTitle(int groupIndex, RecordGroup group) {
		return group.records.get(0).title;
	}

	/**
	 * Layout is an int count, then per record an int name length, name bytes, an int text length,
	 * text bytes, one skipped byte, int amount, int balance and, when present, int levelId.
	 * Decoding stops at the first record that would run past the end, yet loadedCount still grows
	 * by the full header count.
	 */
	private void parseRecords(byte[] data, boolean replace) {
		if (data == null || data.length < 4) return;
		int count = ByteUtil.readIntAt(data, 0);
		if (count <= 0) return;
		// Example: count 1 with a 6-byte name and 9-byte text needs 4+4+6+4+9+1+4+4+4 = 40 bytes
		// with levelId; length 40 gives a levelId field but no more pages, length 41 gives both.
		boolean hasLevelIdField = isValidRecordData(count, data);
		boolean isCompleteBatch = isCompleteRecordData(count, data, hasLevelIdField);
		if (replace) {
			recordGroups.clear();
			loadedCount = 0;
		}
		loadedCount += count;
		int offset = 4;
		int previousGroupCount = recordGroups.size();
		for (int i = 0; i < count; i++) {
			if (offset + 4 > data.length) break;
			int nameLen = ByteUtil.readIntAt(data, offset);
			offset += 4;
			if (nameLen < 0 || offset + nameLen > data.length) break;
			String title = new String(data, offset, nameLen);
			offset += nameLen;
			if (offset + 4 > data.length) break;
			int textLen = ByteUtil.readIntAt(data, offset);
			offset += 4;
			// Room for the text, the skipped byte, amount and balance is checked together so the
			// two reads below stay in bounds.
			if (textLen < 0 || offset + textLen + 1 + 4 + 4 > data.length) break;
			String text = new String(data, offset, textLen);
			offset += textLen + 1;
			int amount = ByteUtil.readIntAt(data, offset);
			offset += 4;
			int balance = ByteUtil.readIntAt(data, offset);
			offset += 4;
			int levelId = -1;
			if (hasLevelIdField) {
				if (offset + 4 > data.length) break;
				levelId = ByteUtil.readIntAt(data, offset);
				offset += 4;
			}
			RecordItem record = new RecordItem();
			record.title = title;
			record.text = text;
			record.amount = amount;
			record.balance = balance;
			record.levelId = levelId;
			RecordGroup group = null;
			// Records with levelId 0 or -1 never merge and each form their own group.
			if (levelId > 0) group = findGroupByLevelId(levelId);
			if (group == null) {
				group = new RecordGroup();
				recordGroups.add(group);
			}
			group.records.add(record);
		}
		hasMore = isCompleteBatch;
	}

	/**
	 * True when records sized with a levelId field exactly fill the data or leave one byte over.
	 */
	private boolean isValidRecordData(int count, byte[] data) {
		int offset = 4;
		for (int i = 0; i < count; i++) {
			if (offset + 4 > data.length) return false;
			int nameLen = ByteUtil.readIntAt(data, offset);
			offset += 4;
			if (nameLen < 0 || offset + nameLen > data.length) return false;
			offset += nameLen;
			if (offset + 4 > data.length) return false;
			int textLen = ByteUtil.readIntAt(data, offset);
			offset += 4;
			if (textLen < 0 || offset + textLen + 1 + 4 + 4 + 4 > data.length) return false;
			offset += textLen + 1 + 4 + 4 + 4;
		}
		return offset == data.length || offset + 1 == data.length;
	}

	private boolean isCompleteRecordData(int count, byte[] data, boolean hasLevelIdField) {
		if (!hasLevelIdField) return false;
		int offset = 4;
		for (int i = 0; i < count; i++) {
			if (offset + 4 > data.length) return false;
			int nameLen = ByteUtil.readIntAt(data, offset);
			offset += 4;
			if (nameLen < 0 || offset + nameLen > data.length) return false;
			offset += nameLen;
			if (offset + 4 > data.length) return false;
			int textLen = ByteUtil.readIntAt(data, offset);
			offset += 4;
			if (textLen < 0 || offset + textLen + 1 + 4 + 4 + 4 > data.length) return false;
			offset += textLen + 1 + 4 + 4 + 4;
		}
		// A batch counts as having more pages only when exactly one byte follows the last record.
		return offset + 1 == data.length;
	}

	/**
	 * A group uses "金币" if any of its records mentions it.
	 */
	private String getListCurrencyName(List<RecordItem> records) {
		for (RecordItem record : records) {
			if (record.text.contains("金币")) return "金币";
		}
		return "点明豆";
	}

	private static class RecordGroup {

		final java.util.List<RecordItem> records = new ArrayList<RecordItem>();

	}

	private static class RecordItem {

		String title;

		String text;

		int amount;

		int balance;

		int levelId;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Connection logging is on only while this activity is in the foreground.
		GameConnection.loggingEnabled = true;
	}

	@Override
	protected void onPause() {
		GameConnection.loggingEnabled = false;
		super.onPause();
	}

}
