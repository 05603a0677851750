/*
 * Lists a controller's keys that its product layout does not already place, and sends the matching
 * command when a row is clicked. Air-conditioner controllers get Key rows built from their extra
 * key functions. Other controllers get one row per key group. A non-air click reads the group map
 * that fillListView stores, so the list must be filled first.
 */
package com.elvator.remotecontroller.listui;

import android.widget.Toast;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.dao.Key;
import com.elvator.remotecontroller.dao.KeyFunction;
import com.elvator.remotecontroller.dao.LayoutElement;
import com.elvator.remotecontroller.dao.Product;
import com.elvator.support.CommonList;
import com.elvator.support.CommonListActivity;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import database.DaoManager;

public class FavoriteOtherKeyListPage extends CommonList {
	private final Controller mController;
	private final List<LayoutElement> mLayouts;
	private LinkedHashMap<String, List<Key>> mKeysGroup = null;

	public FavoriteOtherKeyListPage(CommonListActivity activity,
			Controller controller) {
		super(activity);
		mController = controller;

		// 刷新Layouts
		Product product = mController.getVendor().getProduct();
		// resetLayouts runs before getLayouts, so mLayouts, which filters the rows, is read after
		// the reset.
		product.resetLayouts();
		// 获取Layouts
		mLayouts = product.getLayouts();
	}

	@Override
	public void fillListView(List<BaseItem2> itemList) {
		if (mController.getAir() != null && mController.getAir()) {// 空调
			List<KeyFunction> list = mController.getExtraKey(mActivity);
			for (KeyFunction ef : list) {
				// Builds a Key per key function, tied to this controller's id, with the current
				// air state for that function as its note.
				Key key = new Key(0L, ef.getName(), "", 0, ef.value(), "", "",
						"", mController.getId());
				key.setNote(mController.getAirState(ef));
				itemList.add(key);
			}
		} else {// 非空调
			mKeysGroup = mController.reloadKeysByGroup();
			Iterator<Map.Entry<String, List<Key>>> iterator = mKeysGroup
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<java.lang.String, java.util.List<Key>> entry = iterator
						.next();
				List<Key> list = entry.getValue();
				if (!RCFusion.isEmpty(list)) {
					Key key = list.get(0);
					// Only each group's first key is tested and shown. Groups already in the
					// layout are skipped, and empty groups add nothing.
					if (LayoutElement.inLayout(mLayouts, key)) {
						continue;
					}
					itemList.add(key);
				}
			}
		}
		// When no rows remain, a command row with id 0 says the controller has no keys.
		if (itemList.isEmpty()) {
			itemList.add(new CommandItem(0, mActivity
					.getString(R.string.list_controller_nokeys)));
		}
	}

	@Override
	public String getPromptText() {
		return "遥控器" + mController.getName() + "其他按键列表";
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (mController.getAir() != null && mController.getAir()) {// 空调
			Key key = (Key) item;
			// The state is computed from the row's type, sent, and stored as the note so the
			// refreshed row shows it.
			String state = mController.getAirState(key.getType().intValue());
			mController.sendAirCondition(state, false);
			key.setNote(state);
			refreshModel();
		} else {
			Controller controller = DaoManager.getSession()
					.getControllerDao().load(mController.getId());
			Key key = (Key) item;
			// The group is looked up by the clicked key's name.
			List<Key> list = mKeysGroup.get(key.getName());

			// A single-key group is sent through a controller reloaded from the database, with a
			// toast on failure. Otherwise getNextKey chooses the key to send, with -1 standing for
			// a null type.
			if (list.size() == 1) {
				if (!controller.sendKey(key, false)) {
					Toast.makeText(mActivity, "按键无效: 无数据", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				int type = key.getType() == null ? -1 : key.getType();
				key = mController.getNextKey(key.getName(), type);
				if (key != null) {
					Log.d("发送按键 ： " + key.toString());
					mController.sendKey(key, false);
				}
			}
		}
	}
}
