/*
 * Shows a store list that puts unclaimed rewards first and purchasable props after them, the props
 * parsed from the byte array passed in the "data" extra. Tapping a reward opens a confirmation
 * dialog and, on approval, requests the reward. Tapping a prop opens a quantity selector, then a
 * cost confirmation, then sends the purchase. These steps are chained through onActivityResult,
 * with pendingPrizeId, pendingPropId, buyCount and the static selectedProduct carrying state
 * between them. Packet 580 rebuilds the list, and 691 speaks the outcome of a bean request.
 */
package com.elvator.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.DialogActivity;
import com.elvator.common.SelectorWidget;
import com.elvator.game.DTO.ProductInfo;
import com.elvator.game.DTO.RecordInfo;
import com.elvator.game.enumerate.Prop;

import app.qualavik.EnabledExchangeItem;
import com.elvator.common.CommandItem;

import app.game.GameConnection;
import app.game.GameController;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

import java.util.ArrayList;

public class StoreActivity extends GameListTouchFormActivity {
	public StoreActivity() {
		super();
	}

	/**
	 * Static, so getSelectedProduct exposes the last chosen product to other classes; it is
	 * replaced on each prop tap.
	 */
	private static ProductInfo selectedProduct;
	private byte[] shopData;
	/**
	 * Holds the products in the order they follow the rewards in mItemList, so a list position
	 * minus prizeList.size() indexes it.
	 */
	private ArrayList<ProductInfo> productList = new ArrayList<ProductInfo>();
	private final ArrayList<RecordInfo> prizeList = new ArrayList<RecordInfo>();
	/**
	 * 201 labels the cost confirmation, and 202 (requestCodeBuy + 1) labels the reward
	 * confirmation.
	 */
	private final int requestCodeBuy = 200 + 1;

	private int pendingPrizeId;
	private int pendingPropId;

	private int buyCount;

	public static ProductInfo getSelectedProduct() {
		return selectedProduct;
	}

	/**
	 * Message 1 rebuilds both lists and repaints the adapter when one exists.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				itemListBuilder.doSomethingWithItemList();
				if (mListAdapter != null)
					mListAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);
		switch (packet.cmdId) {
		case 691:
			// Status 0 carries a 4-byte amount at offset 1; -1 and 1 have their own messages, and
			// any other value is spoken as beans still being plentiful.
			byte errCode = packet.body[0];
			if (errCode == 0) {
				int id = ByteUtil.readIntAt(packet.body, 1);
				GameConnection.getInstance().speakMessage("获取点明豆成功，" + "得到点明豆" + id);
			} else if (errCode == -1) {
				GameConnection.getInstance().speakMessage("今天已经获取４次明天再来");
			} else if (errCode == 1) {
				GameConnection.getInstance().speakMessage("获取过于频繁，请稍后再获取");
			} else {
				GameConnection.getInstance().speakMessage("您的点明豆还很充足！");
			}
			break;
		case 580:
			messageHandler.sendEmptyMessage(1);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked first: a reward confirmation returns with code 202, and approval requests the
		// stored prize id.
		if (requestCode == requestCodeBuy + 1) {
			if (resultCode == RESULT_OK) {
				GameController.requestReward(pendingPrizeId);
			}
			return;
		}
		// The quantity selector was started with the product's price as its request code, so a
		// matching code means a count was chosen; because this test comes before the 201 test, a
		// price equal to 201 is handled here.
		if (selectedProduct != null && selectedProduct.price == requestCode) {
			if (resultCode == RESULT_OK) {
				// The selector count defaults to 1; with 3 chosen and a quantity of 10, the prompt
				// shows a cost of 30.
				buyCount = data.getIntExtra("SelectResult1", 1);
				Intent intent = new Intent(getApplication(), DialogActivity.class);
				int totalCost = buyCount * selectedProduct.quantity;
				String s = "确定要购买" + buyCount + "个" + selectedProduct.name + "吗?您将花费" + totalCost + "个点明豆,";
				// Kept for the 201 step, which runs after this selection has finished.
				pendingPropId = selectedProduct.price;
				intent.putExtra("PromptString", s);
				this.startActivityForResult(intent, requestCodeBuy);
			}
		} else if (requestCode == requestCodeBuy) {
			if (resultCode == RESULT_OK) {
				// Sent with command 521 only after the cost dialog returns RESULT_OK.
				GameController.buyProp(521, pendingPropId, buyCount);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent = getIntent();
		// shopData is read once here, and the list builder parses it again on each rebuild.
		shopData = mIntent.getByteArrayExtra("data");

		LevelInfo firstLevelInfo = new LevelInfo(null, itemClickListener, itemListBuilder, itemListBuilder);
		firstLevelInfo.setStrings(getString(R.string.store_w),
				getString(R.string.store_w) + ",您可以在此选择购买您喜欢的道具");
		notifyNewLevelEnter(StoreActivity.this, firstLevelInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GameConnection.getInstance().setTtsMuted(false);
		// Click handlers clear this flag before opening a dialog; setting it here makes it true
		// again for the next resume.
		this.ifPlayEnterStringOnResume = true;
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (GameConnection.getInstance().checkCommandTimeout()) {
				GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
				return;
			}
			// Anonymous users are stopped before any reward or prop handling.
			if (GameConnection.getInstance().getCurrentRoom().isAnonymous()) {
				GameConnection.getInstance().speakTip("匿名用户不能买东西呢！");
				return;
			}
			// Rewards occupy the first prizeList.size() positions; a reward with status 1 has
			// already been claimed and is refused.
			if (position < prizeList.size()) {
				RecordInfo prize = prizeList.get(position);
				if (prize.status == 1) {
					GameConnection.getInstance().speakMessage("您已经领取奖励，不能重复领取");
					return;
				}
				pendingPrizeId = prize.id;
				ifPlayEnterStringOnResume = false;
				Intent intent = new Intent(getApplication(), DialogActivity.class);
				intent.putExtra("PromptString",
						GameConnection.getInstance().rewardName(prize.id, prize.title) + "可领取" + prize.level + "点明豆，每个账号只能领取一次，是否领取？");
				startActivityForResult(intent, requestCodeBuy + 1);
				return;
			}
			int index = position - prizeList.size();
			if (index >= 0 && index < productList.size()) {
				selectedProduct = productList.get(index);
				if (selectedProduct != null) {
					// Integer division of the player's coins by the product quantity: 25 coins and
					// a quantity of 10 give 2, so the selector offers 1 to 2.
					int maxBuyCount = GameConnection.getInstance().getCurrentRoom().getCoin()
							/ selectedProduct.quantity;
					if (maxBuyCount == 1) {
						GameConnection.getInstance().speakTip("您的点明豆只够购买一次，右滑确定，左滑取消");
					} else {
						GameConnection.getInstance().speakTip("请下滑选择你要购买的数量。右滑确定，左滑取消");
					}
					// A result below 1 means the player cannot afford one unit, and no selector
					// opens.
					if (maxBuyCount >= 1) {
						ifPlayEnterStringOnResume = false;
						Intent intent = new Intent(getApplication(), SelectorWidget.class);
						intent.putExtra("NextValueWithLimit", true);
						intent.putExtra("Selectors", 1);
						intent.putExtra("StartValue1", 1);
						intent.putExtra("EndValue1", maxBuyCount > 1 ? maxBuyCount : 1);
						intent.putExtra("CurrentValue1", 1);
						startActivityForResult(intent, selectedProduct.price);
					} else {
						GameConnection.getInstance().speakMessage("您的点明豆不足！");
					}
				} else {
					GameConnection.getInstance().speakMessage("系统出错");
				}
			} else {
				// A position outside both lists rebuilds them and repaints instead of acting.
				itemListBuilder.doSomethingWithItemList();
				if (mListAdapter != null)
					mListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Rebuilds the list from scratch: unclaimed rewards first, then props decoded from shopData as
	 * a 4-byte count followed by entries of a 4-byte name length, the name, a 1-byte type and a
	 * 4-byte price.
	 */
	ItemListPreparer itemListBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			productList.clear();
			prizeList.clear();
			ArrayList<RecordInfo> rewards = GameConnection.getInstance().rewards;
			if (rewards != null) {
				for (int i = 0; i < rewards.size(); i++) {
					RecordInfo ri = rewards.get(i);
					// Besides being unclaimed, a reward must have expireTime 3 to be listed.
					if (ri != null && ri.expireTime == 3 && ri.status != 1) {// 没被领取的奖励
						prizeList.add(ri);
						String title = GameConnection.getInstance().rewardName(ri.id, ri.title);
						mItemList.add(new EnabledExchangeItem(ri.id,
								title + "（可领取 " + ri.level + " 点明豆）", "每个账号仅能领取一次，领取后立即到账"));
					}
				}
			}
			if (shopData == null || shopData.length < 4) {
				return;
			}
			int offset = 0;
			int storeLen = ByteUtil.readIntAt(shopData, offset);
			offset += 4;
			for (int i = 0; i < storeLen; i++) {
				// Stops once fewer than 4 bytes remain for the name length.
				if (offset > shopData.length - 4) {
					break;
				}
				int nameLen = ByteUtil.readIntAt(shopData, offset);
				offset += 4;
				// The name must leave 5 bytes for the type and price; a negative or larger length
				// ends parsing.
				if (nameLen < 0 || nameLen > shopData.length - offset - 5) {
					break;
				}
				String propName = new String(shopData, offset, nameLen);
				offset += nameLen;
				byte propType = shopData[offset];
				offset += 1;
				int price = ByteUtil.readIntAt(shopData, offset);
				offset += 4;
				// Props of the CLEAR_RUNAWAY_RECORD type are left out of both lists, which keeps
				// mItemList and productList aligned; the loop index i, not the list position,
				// becomes the item's id.
				if (Prop.CLEAR_RUNAWAY_RECORD.getId() != propType) {
					mItemList.add(new CommandItem(i, propName, price + "点明豆/个," + Prop.getDestByType(propType), "单价"));
					ProductInfo pd = new ProductInfo(propName, propType, price);
					productList.add(pd);
				}
			}
		}
	};
	
}
