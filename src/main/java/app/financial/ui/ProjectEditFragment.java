/*
 * Edits a settlement item, either a new one or an existing SettlementCateEntity. The name, the
 * money text and the linked countdown minutes are held in fields until save() writes them. Each
 * input callback stores its value and redraws. save() validates the fields, then inserts or
 * updates asynchronously, and the result callback speaks the outcome; only on success does it
 * notify the handler and leave the page.
 */
package app.financial.ui;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProjectEditFragment extends CommonListFragment {
	private String name, money;
	private final SettlementCateEntity entity;
	/**
	 * 0 means no countdown link; a positive value links that many minutes.
	 */
	private int countdownMinutes;

	public ProjectEditFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		super(activity, handler);
		// A null entity marks a new item, so save() inserts instead of updating.
		this.entity = null;
	}

	public ProjectEditFragment(CommonListActivity activity, SettlementCateEntity entity, RefreshRequestHandler handler) {
		super(activity, handler);
		this.entity = entity;
		this.name = entity.name;
		// Locale.US keeps a period as the decimal separator, so Float.valueOf in save() can read
		// the text back.
		this.money = String.format(Locale.US, "%.2f", entity.money);
		this.countdownMinutes = entity.countdownMinutes;
	}

	private void setName(String name) {
		this.name = name;
		refreshFragment();
	}

	private void setMoney(String money) {
		this.money = money;
		refreshFragment();
	}

	private void setCountdownMinutes(String minutes) {
		// The input comes from a number-only dialog; text that is not an integer would throw here.
		countdownMinutes = Integer.valueOf(minutes);
		Fusion.syncForceTTS("以与" + minutes + "分钟倒计时关联");
		refreshFragment();
	}

	/**
	 * An id of -1 means the insert was rejected and the page stays open.
	 */
	private void onInsertResult(SettlementCateEntity entity, int id) {
		if (id == -1) {
			Fusion.syncTTS("保存失败, 相同时间的倒计时已存在");
		} else {
			entity.setId(id);
			Fusion.syncForceTTS("保存成功");
			this.handler.onRefreshRequest(entity);
			mActivity.back();
		}
	}

	/**
	 * A null result means the update was rejected and the page stays open.
	 */
	private void onUpdateResult(SettlementCateEntity entity) {
		if (entity == null) {
			Fusion.syncTTS("保存失败, 相同时间的倒计时已存在");
		} else {
			Fusion.syncForceTTS("保存成功");
			this.handler.onRefreshRequest(this.entity);
			mActivity.back();
		}
	}

	private void save() {
		if (TextUtils.isEmpty(name)) {
			Fusion.syncTTS("项目名称不能为空，请输入项目名称");
			return;
		}
		if (TextUtils.isEmpty(money)) {
			Fusion.syncTTS("预设金额不能为空，请输入预设金额");
			return;
		}

		if (entity == null) {
			SettlementCateEntity entity = new SettlementCateEntity();
			entity.name = name;
			entity.money = Float.valueOf(money);
			entity.countdownMinutes = countdownMinutes;
			entity.countdownSyncDate = new Date();
			DatabaseManager.getInstance().insertSettlementCateAsync(entity, id -> onInsertResult(entity, id));
		} else {
			// Start the countdown period from now when the link is newly enabled
			if (entity.countdownMinutes == 0 && countdownMinutes > 0) {
				entity.countdownSyncDate = new Date();
			}
			// The check above must read the stored minutes, so these assignments come after it.
			this.entity.name = name;
			this.entity.money = Float.valueOf(money);
			this.entity.countdownMinutes = countdownMinutes;
			DatabaseManager.getInstance().updateSettlementCateAsync(this.entity, this::onUpdateResult);
		}
	}

	@Override
	public void fillListView(List<BaseItem2> cmdItems) {
		cmdItems.add(new CommandItem(0, "项目名称", name));
		cmdItems.add(new CommandItem(1, "预设金额", money == null ? HelpInfoPrefs.getInstance().helpTextOrNull("该项目的价格；") : money + "元"));
		// When the link is off, the row reads 关闭 followed by the help text if help is enabled.
		cmdItems.add(new CommandItem(2, "关联计时记录", countdownMinutes > 0 ?
				String.format("已关联%d分钟倒计时", countdownMinutes) : "关闭"
				+ HelpInfoPrefs.getInstance().textIfHelpEnabled("。开启时需输入一个关联计时分钟数，设置后，每次完成对应分钟数的倒计时，将自动生成一笔待结算账单；")));
		cmdItems.add(new CommandItem(3, "保存"));
	}

	@Override
	public String getPromptText() {
		return "项目编辑界面";
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
			case 0:
				InputDialog.openInput(mActivity, "请输入项目名称", null, null,
						InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::setName);
				break;

			case 1:
				DialogHelper.openInput(mActivity, "请输入预设金额", money, this::setMoney);
				break;

			case 2:
				// An active link is switched off directly; when off, the row asks for a number of
				// minutes.
				if (countdownMinutes > 0) {
					countdownMinutes = 0;
					Fusion.syncForceTTS("已关闭");
					refreshFragment();
				} else {
					InputDialog.openInput(mActivity, "请输入关联倒计时分钟数", null, null,
							InputType.TYPE_CLASS_NUMBER, InputDialog.DefaultValidator, this::setCountdownMinutes);
				}
				break;

			case 3:
				save();
				break;
		}
	}

	@Override
	public void onRightFling() {
		save();
	}
}
