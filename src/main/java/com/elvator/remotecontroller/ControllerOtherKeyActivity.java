/*
 * Opens the list of a controller's keys that its layout does not show. The controller is loaded by
 * the "cid" extra, and a missing or non-positive id closes the screen.
 */
package com.elvator.remotecontroller;

import android.content.Intent;
import android.os.Bundle;

import com.elvator.remotecontroller.dao.Controller;
import com.elvator.remotecontroller.listui.FavoriteOtherKeyListPage;
import com.elvator.support.CommonListActivity;

import database.DaoManager;

/**
 * 遥控器下的所有没有被在布局表中标识出来的按键
 */
public class ControllerOtherKeyActivity extends CommonListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		long id = intent.getLongExtra("cid", -1);
		if (id <= 0) {
			finish();
			return;
		}

		Controller controller = DaoManager.getInstance().getControllerDao().load(id);

		// The loaded controller goes to the page without a null check.
		enter(new FavoriteOtherKeyListPage(this, controller));
	}
}
