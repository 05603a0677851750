/*
 * Static helpers that open SelectorWidget date pickers, numeric input dialogs and format amounts.
 * The pickers return their values through onActivityResult as SelectResult1 to SelectResult3,
 * matched there by the request code passed in.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.SelectorWidget;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;

import java.util.Calendar;

public class DialogHelper {

	/**
	 * Three selectors, year 2000 to 2050, month 1 to 12 and day 1 to 31 whatever the month, each
	 * starting at today's value.
	 */
	public static void startYearMonthDayPicker(Activity activity, int requestCode) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Intent intent = new Intent(activity, SelectorWidget.class);
		intent.putExtra("SpecialForDate", true);
		intent.putExtra("Selectors", 3);

		intent.putExtra("StartValue1", 2000);
		intent.putExtra("EndValue1", 2050);
		intent.putExtra("CurrentValue1", cal.get(Calendar.YEAR));
		intent.putExtra("CounterPrompt1", "请设置年份，当前年份为");

		intent.putExtra("StartValue2", 1);
		intent.putExtra("EndValue2", 12);
		// Calendar months start at 0, so one is added here; the result handlers subtract it again.
		intent.putExtra("CurrentValue2", cal.get(Calendar.MONTH) + 1);
		intent.putExtra("CounterPrompt2", "请设置月份，当前月份为");

		intent.putExtra("StartValue3", 1);
		intent.putExtra("EndValue3", 31);
		intent.putExtra("CurrentValue3", cal.get(Calendar.DAY_OF_MONTH));
		intent.putExtra("CounterPrompt3", "请设置日，当前日为");

		activity.startActivityForResult(intent, requestCode);
	}

	public static String formatAmount(Float amount) {
		// The fraction is rounded to hundredths: 12.5 gives "12.5", 12.004 gives "12", and 12.999
		// rounds to 100 hundredths, prints with "%.0f" and gives "13".
		if (Math.round((amount - amount.intValue()) * 100) % 100 == 0) {
			return String.format("%.0f", amount);
		} else {
			return String.format("%.1f", amount);
		}
	}

	public static void openInput(Activity activity, String title, String defaultValue, InputDialog.IInputHandler handler) {
		openValidatedInput(activity, title, defaultValue, false, handler);
	}

	/**
	 * A default that parses to zero, such as "0.00", is dropped so the field opens empty; the
	 * keyboard allows decimals and a sign.
	 */
	public static void openValidatedInput(Activity activity, String title, String defaultValue,
			final boolean onlyPositive, InputDialog.IInputHandler handler) {
		InputDialog.openInput(
				activity,
				title,
				null,
				(!TextUtils.isEmpty(defaultValue) && Float.valueOf(defaultValue) == 0) ? null
						: defaultValue,
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
				true, new InputValidator() {
					@Override
					public String getLimitString() {
						return "输入内容不能为空";
					}

					@Override
					public String isValid(String str) {
						// Returning null accepts the text; any other string is the error shown.
						if (Fusion.isEmpty(str))
							return "输入内容不能为空";
						else {
							try {
								float val = Float.valueOf(str);
								// Negative values are rejected only when onlyPositive is set;
								// openInput passes false.
								if (onlyPositive && val < 0)
									return "输入金额不能为负数";
								else
									return null;
							} catch (Exception e) {
								return "请输入有效金额数值";
							}
						}
					}
				}, handler);
	}

	/**
	 * A single day-of-month selector from 1 to 31, its result read as SelectResult1.
	 */
	public static void startDayPicker(Activity activity, int requestCode) {
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(activity, SelectorWidget.class);
		intent.putExtra("SpecialForDate", true);
		intent.putExtra("Selectors", 1);

		intent.putExtra("StartValue1", 1);
		intent.putExtra("EndValue1", 31);
		intent.putExtra("CurrentValue1", cal.get(Calendar.DAY_OF_MONTH));
		intent.putExtra("CounterPrompt1", "请设置日，当前日为");

		activity.startActivityForResult(intent, requestCode);
	}

}
