/*
 * Lists the rewards held in GameConnection and lets the player claim one not yet claimed. A click
 * stores the reward id in pendingRewardId and opens DialogActivity with a prompt; when the dialog
 * returns RESULT_OK a claim is sent with command 579 for that id. A later packet with cmdId 580
 * makes the handler rebuild the rows from the current rewards list.
 */
package com.elvator.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.common.DialogActivity;
import com.elvator.game.DTO.RecordInfo;

import app.qualavik.DisabledExchangeItem;

import app.game.GameConnection;
import app.game.GameController;

import net.renvatec.Packet;

/**
 * 奖励界面
 */
public class RewardActivity extends GameListTouchFormActivity {
	/**
	 * Cached in onCreate and used only to send the claim.
	 */
	private GameController requester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requester = GameController.getInstance();
		LevelInfo rewardLevel = new LevelInfo(null, rewardClickListener, rewardListUpdater, rewardListUpdater);
		rewardLevel.setStrings(getString(R.string.reward_w), getString(R.string.reward_w) + ",此界面列出当前所有奖励，选中并点击，领取奖励");
		notifyNewLevelEnter(this, rewardLevel);
	}

	ItemListPreparer rewardListUpdater = new ItemListPreparer() {

		@Override
		public void doSomethingWithItemList() {
			refreshItemList();
		}

	};

	private int pendingRewardId;

	AdapterView.OnItemClickListener rewardClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// When checkCommandTimeout reports true, the current command's description is spoken
			// and the click is ignored.
			if (GameConnection.getInstance().checkCommandTimeout()) {
				String timeout = GameConnection.getInstance().getCurrentCmdDes();
				GameConnection.getInstance().speakTip(timeout);
				return;
			}
			// The rewards list can change after rows are built; a click past its end rebuilds the
			// rows instead.
			if (GameConnection.getInstance().rewards.size() <= position) {
				rewardListUpdater.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
				return;
			}
			RecordInfo ri = GameConnection.getInstance().rewards.get(position);
			// Any status other than 0 is refused.
			if (ri.status != 0) {
				GameConnection.getInstance().speakMessage("您已经领取奖励，不能重复领取");
				return;
			}
			// Only one id is held, so a second click before the dialog result replaces it.
			pendingRewardId = GameConnection.getInstance().rewards.get(position).id;
			Intent rewardIntent = new Intent(getApplication(), DialogActivity.class);
			rewardIntent.putExtra("PromptString", GameConnection.getInstance().rewardName(pendingRewardId, ri.title) + "是否要领取？");
			startActivityForResult(rewardIntent, rewardRequestCode);
		}

	};

	private final int refreshMessage = 0x014;

	private final int rewardRequestCode = 0x1e;

	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the handler's thread; the message code is not checked.
			refreshItemList();
			mListAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);

		if (packet.cmdId == 580) {
			requestRefresh();
		}

	}

	public void refreshItemList() {
		mItemList.clear();
		int itemCount = GameConnection.getInstance().rewards.size();
		for (int i = 0; i < itemCount; i++) {
			RecordInfo ri = GameConnection.getInstance().rewards.get(i);
			int id = ri.id;
			String pairName = GameConnection.getInstance().rewardName(id, ri.title);
			// The row id is the reward id, not the position; status 1 reads as claimed and every
			// other status as unclaimed.
			CommandItem stAccount = new DisabledExchangeItem(id, pairName, null);
			if (ri.status == 1) {
				stAccount.cmdStr = "已领取，" + pairName;
			} else {
				stAccount.cmdStr = "未领取，" + pairName;
			}
			mItemList.add(stAccount);
		}
	}

	public void requestRefresh() {
		refreshHandler.sendEmptyMessage(refreshMessage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == rewardRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// Any other result code sends nothing.
				requester.claimReward(579, pendingRewardId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always closes the activity after speaking, since this screen has one level.
		GameConnection.getInstance().speakMessage("返回");
		finish();
	}

}
