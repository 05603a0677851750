/*
 * Edit form for one settlement record. The no-argument constructor starts a new record from
 * defaults kept by DatabaseManager, while the SettlementInfo constructor copies an existing record
 * into text and entity fields. fillListView shows each field as a command row. onCmdItemClicked
 * opens a picker or input dialog, and each of these hands its result to a setter that updates the
 * field and calls refreshFragment. The date is picked in two activity steps linked by request
 * codes 10 and 2. saveSettlement checks the required fields, then inserts or updates
 * asynchronously, and the completion callbacks announce success and go back.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SelectorWidget;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.financial.db.SettlementEntity;
import com.elvator.financial.db.SettlementInfo;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 结算编辑界面
 */
public class SettlementEditFragment extends CommonListFragment {

	/**
	 * Null means a new record is being created, which decides both the prompt text and whether
	 * saving inserts or updates.
	 */
	private SettlementInfo settlement;
	private SettlementCateEntity category;
	private TargetEntity target;
	/**
	 * Kept as text so dialog input can be stored directly. It is parsed with Float.valueOf only
	 * when saving.
	 */
	private String amount;
	private Date date;
	private String remark;
	/**
	 * Quantity as text, defaulting to "1". When a category is set, the amount is recalculated as
	 * the category price times this value.
	 */
	private String rate="1";
	/**
	 * Created when the time row is clicked and filled across the two picker results, so
	 * onActivityResult relies on it already existing.
	 */
	private Calendar calendar;

	public SettlementEditFragment(CommonListActivity activity) {
		super(activity);

		settlement = null;
		date = new Date();

		category = DatabaseManager.getInstance().getDefaultSettlementCate();
		if (null != category) {
			// Locale.US keeps a '.' decimal separator so Float.valueOf can parse the text later,
			// for example 12.5 becomes "12.50".
			amount = String.format(Locale.US, "%.2f", category.money);
		}

		target = DatabaseManager.getInstance().getDefaultSettlementTarget();
	}

	public SettlementEditFragment(CommonListActivity activity, SettlementInfo info) {
		super(activity);

		settlement = info;

		// This local variable hides the settlement field, which keeps the whole SettlementInfo.
		SettlementEntity settlement = info.settlementEntity;
		category = info.settlementCateEntity;
		amount = String.format(Locale.US, "%.2f", settlement.money);
		target = info.targetEntity;
		date = settlement.date;
		rate=DialogHelper.formatAmount(settlement.num);
		remark = settlement.remark;
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		final HelpInfoPrefs pref = HelpInfoPrefs.getInstance();

		items.add(new CommandItem(0, "项目", category != null ? category.name : pref.helpTextOrNull("选择该笔账单对应的项目；")));
		// Rows appear in this order, and the command ids do not follow it.
		items.add(new CommandItem(6, "数量", rate));
		items.add(new CommandItem(1, "金额", null == amount ? null : (amount + "元")));
		items.add(new CommandItem(2, "对象", target != null ? target.name : pref.helpTextOrNull("选择该笔账单对应的对象，如客户的姓名；")));
		items.add(new CommandItem(3, "时间", DeviceInfo2.formatDateTime(mActivity, date.getTime(), false)));
		items.add(new CommandItem(5, "备注", remark));
		items.add(new CommandItem(4, "保存"));
	}

	@Override
	public void onRightFling() {
		saveSettlement();
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		switch (item.cmdStrId) {
			case 0:
				mActivity.enter(new SettlementCateListFragment(mActivity, this::setCategory));
				return;
			case 1:
				DialogHelper.openInput(mActivity, "请输入金额", null, this::setAmount);
				return;
			case 2:
				mActivity.enter(new TargetListFragment(mActivity, this::setTarget));
				return;
			case 3:
				calendar=Calendar.getInstance();
				// Request code 10 brings the picked date back to onActivityResult.
				DialogHelper.startYearMonthDayPicker(this.mActivity, 10);
				return;
			case 4:
				saveSettlement();
				return;
			case 5:
				InputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::setRemark);
				return;
			case 6:
				DialogHelper.openInput(mActivity, "请输入数量", null, this::setRate);
						return;
		}
	}

	@Override
	public String getPromptText() {
		return settlement == null ? "结算新增界面" : "结算编辑界面";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK, and other request codes, leave the date unchanged.
		if (resultCode == Activity.RESULT_OK){
			if (requestCode == 10) {
				int year=data.getIntExtra("SelectResult1", 0);
				int month=data.getIntExtra("SelectResult2", 0);
				int day=data.getIntExtra("SelectResult3", 0);
			    calendar.set(Calendar.YEAR, year);
			    // Calendar months count from 0, so a picked month of 3 is stored as 2, which is
			    // March.
			    calendar.set(Calendar.MONTH, month-1);
			    calendar.set(Calendar.DAY_OF_MONTH, day);
			    Calendar calNow=Calendar.getInstance();
			    // The current time gives the starting hour, minute and second shown by the time
			    // picker.
			    calNow.setTimeInMillis(System.currentTimeMillis());
			    Intent intent = new Intent(mActivity, SelectorWidget.class); // Pop a
				// number
				// selection.
				intent.putExtra("Selectors", 3);
				intent.putExtra("StartValue1", 0);
				intent.putExtra("EndValue1", 23);
				intent.putExtra("CurrentValue1", calNow.get(Calendar.HOUR_OF_DAY));
				intent.putExtra("CounterPrompt1", "请设置时，当前时为");
				intent.putExtra("StartValue2", 0);
				intent.putExtra("EndValue2", 59);
				intent.putExtra("CurrentValue2", calNow.get(Calendar.MINUTE));
				intent.putExtra("CounterPrompt2", "请设置分，当前分为");
				intent.putExtra("StartValue3", 0);
				intent.putExtra("EndValue3", 59);
				intent.putExtra("CurrentValue3", calNow.get(Calendar.SECOND));
				intent.putExtra("CounterPrompt3", "请设置秒，当前秒为");
				// Request code 2 routes the picked time to the branch below.
				mActivity.startActivityForResult(intent, 2);
			}else if (requestCode == 2) {
					int hour=data.getIntExtra("SelectResult1", 0);
					int minute=data.getIntExtra("SelectResult2", 0);
					int second=data.getIntExtra("SelectResult3", 0);
					calendar.set(Calendar.HOUR_OF_DAY,hour);
					calendar.set(Calendar.MINUTE,minute);
					calendar.set(Calendar.SECOND,second);
					// The date changes only after both pickers return, so cancelling the time step
					// keeps the earlier date.
					date=calendar.getTime();
					refreshFragment();

			}
		}
}

	private void setCategory(Object data) {
		category = (SettlementCateEntity) data;
		if (!TextUtils.isEmpty( rate)) {
			// The default price is multiplied by the quantity, so a price of 15 with rate "3"
			// gives "45.00". With no quantity, the price is used alone.
			amount = String.format(Locale.US, "%.2f", category.money * Float.valueOf(rate));
		} else {
			amount = String.format(Locale.US, "%.2f", category.money);
		}
		refreshFragment();
	}
	private void setAmount(String text) {
		amount = text;
		refreshFragment();
	}
	private void setTarget(Object data) {
		target = (TargetEntity) data;
		refreshFragment();
	}
	private void setRemark(String text) {
		remark = text;
		refreshFragment();
	}

	private void setRate(String text) {
		rate = text;
		// The amount is recalculated only once a category is chosen, and this replaces any amount
		// typed earlier.
		if (category!=null){
			amount = String.format(Locale.US, "%.2f", category.money * Float.valueOf(rate));
		}

		refreshFragment();
	}

	private void onSettlementInserted(int id) {
		Fusion.syncForceTTS("保存成功");
		mActivity.back();
	}

	private void onSettlementSaved(SettlementEntity entity) {
		// Updates the linked entities on the shared SettlementInfo so it shows the new choices
		// after returning.
		settlement.targetEntity = target;
		settlement.settlementCateEntity = category;
		Fusion.syncForceTTS("保存成功");
		mActivity.back();

	}


	private void saveSettlement() {
		// A category and an amount are required, while the target may be left unset.
		if (null == category) {
			Fusion.syncTTS("项目不能为空，请选择项目");
			return;
		}

		if (TextUtils.isEmpty(amount)) {
			Fusion.syncTTS("金额不能为空，请输入金额");
			return;
		}

		if (null == settlement) {
			final SettlementEntity info = new SettlementEntity();
			info.date = date;
			info.money = Float.valueOf(amount);
			info.cateId = category.id;
			if (null != target) {
				info.targetId = target.id;
			}
			info.num=Float.valueOf(rate);
			info.remark = remark;

			// A new record remembers its target and category as the defaults that the no-argument
			// constructor reads next time.
			DatabaseManager.getInstance().setDefaultSettlementTarget(target);
			DatabaseManager.getInstance().setDefaultSettlementCate(category);

			DatabaseManager.getInstance().insertSettlementAsync(info, this::onSettlementInserted);
			return;
		}

		final SettlementEntity info = settlement.settlementEntity;

		info.date = date;
		info.money = Float.valueOf(amount);
		info.cateId = category.id;
		if (null != target) {
			info.targetId = target.id;
		} else {
			// When updating, a missing target is stored as -1, while a new record leaves targetId
			// unset.
			info.targetId = -1;
		}
		info.num=Float.valueOf(rate);
		info.remark = remark;

		DatabaseManager.getInstance().updateSettlementAsync(info, this::onSettlementSaved);
	}

}
