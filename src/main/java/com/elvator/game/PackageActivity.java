/*
 * Shows the items in the player's bag as a touch list and lets the player use one after
 * confirming. loadItems builds rows from the current room's bag. A click opens a confirm dialog
 * that sends command 612 with the selected item id as a byte, and a 613 reply packet reports the
 * outcome. On success the item is removed from the bag and a message to refreshHandler rebuilds
 * the list. When no rows are left, the screen closes.
 */
package com.elvator.game;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import app.game.GameConnection;
import app.game.GameController;
import app.qualavik.DisabledExchangeItem;
import net.renvatec.Packet;

import com.elvator.common.CommandItem;
import com.elvator.game.DTO.ProductInfo;
import com.elvator.game.enumerate.Prop;
import com.elvator.support.app.ConfirmDialog;

public class PackageActivity extends GameListTouchFormActivity {
    /**
     * Set on each click and read later by the confirm callbacks and by the 613 reply, so a reply
     * is matched to the most recently clicked item.
     */
    private int selectedPropId;
    private String selectedPropName;
    private final int refreshWhat = 20;
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadItems();
            mListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onPacket(Packet packet) {
        super.onPacket(packet);
        // result of a use-item request
        if (packet.cmdId == 613) {
            byte[] data = packet.body;
            // A data[0] of 0 is handled as success and 6 has its own message; otherwise data[1]
            // values 0 and 1 pick a failure message, and any other value speaks nothing.
            if (data[0] == 0) {
                useSelectedItem();
                // For the loud speaker the success message reports a return instead of a use,
                // matching the return dialog shown on click.
                if (selectedPropId == Prop.LOUD_SPEAKER.getId()) {
                    GameConnection.getInstance().speakTip("喇叭已退还！");
                } else {
                    GameConnection.getInstance().speakTip(selectedPropName + "使用成功");
                }
            } else if (data[0] == 6) {
                GameConnection.getInstance().speakTip("禁言中，无法使用广播！");
            } else if (data[1] == 0) {
                GameConnection.getInstance().speakTip("使用失败,物品不足");
            } else if (data[1] == 1) {
                GameConnection.getInstance().speakTip("使用失败,逃跑率已为零");
            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        private void confirmCancel(boolean ok) {
            if (ok) {
                // The id is cast to a byte, so only its low 8 bits are sent; for example, 300
                // would go out as 44.
                GameController.sendByteCommand(612, "正在退回,请稍后", (byte) selectedPropId);
            }
        }

        private void confirmUse(ProductInfo item, boolean ok) {
            if (ok) {
                GameController.sendByteCommand(612,
                        "正在使用" + item.name + ",请稍后",
                        (byte) selectedPropId);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // While an earlier command is still pending, a click only repeats that command's
            // description and sends nothing.
            if (GameConnection.getInstance().checkCommandTimeout()) {
                GameConnection.getInstance().speakTip(GameConnection.getInstance().getCurrentCmdDes());
                return;
            }
            // The row's command id comes from the bag item's price field, set in loadItems; it is
            // looked up in the bag again, and a missing item ignores the click.
            selectedPropId = ((CommandItem) mItemList.get(position)).cmdStrId;
            ProductInfo prop = GameConnection.getInstance().getCurrentRoom().findBagItem(selectedPropId);
            if (prop == null) {
                return;
            }
            selectedPropName = prop.name;
            if (selectedPropId == Prop.LOUD_SPEAKER.getId()) {
                ConfirmDialog.open(PackageActivity.this, "广播消息功能已取消。", "退回喇叭", v -> confirmCancel(v));
            } else {
                ConfirmDialog.open(PackageActivity.this, "是否要使用" + prop.name, ok -> confirmUse(prop, ok));
            }
        }
    };

    ItemListPreparer itemLoader = new ItemListPreparer() {
        @Override
        public void doSomethingWithItemList() {
            loadItems();
        }
    };

    public void loadItems() {
        mItemList.clear();
        for (ProductInfo p : GameConnection.getInstance().getCurrentRoom().getBagItems()) {
            // Loud speaker entries whose discount field, shown as the count, is 0 or less are left
            // out; other items are listed whatever their count.
            if (p.price == Prop.LOUD_SPEAKER.getId() && p.discount <= 0) {
                continue;
            }
            mItemList.add(new DisabledExchangeItem(p.price, p.name + ":" + p.discount + "个", Prop.getDestByType(p.price)));
        }

        // An empty list speaks and closes the screen, including when a refresh runs after the last
        // item is used.
        if (mItemList.size() == 0) {
            GameConnection.getInstance().speakMessage("背包已无任何物品，返回游戏菜单界面");
            finish();
        }
    }

    public void useSelectedItem() {
        // The bag is updated before the refresh, so the rebuilt list comes from the changed bag.
        GameConnection.getInstance().getCurrentRoom().removeBagItem(selectedPropId);
        requestRefresh();
    }

    public void requestRefresh() {
        refreshHandler.sendEmptyMessage(refreshWhat);
    }

    @Override
    public void onBackPressed() {
        GameConnection.getInstance().speakMessage("返回");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LevelInfo info = new LevelInfo(null, itemClickListener, itemLoader, itemLoader);
        info.setStrings(getString(R.string.package_w), getString(R.string.package_w) + ",此界面列出背包中所有的道具，选中并点击使用道具");
        notifyNewLevelEnter(this, info);
    }
}
