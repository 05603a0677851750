/*
 * Full-screen dialog around a PasswordInputView that turns hardware keys into the view's key
 * positions and passes the typed result to a handler. Key down only announces a key and key up
 * presses it; lastKeyCode keeps a held key from being announced again. The view calls back
 * onInput, which marks the dialog submitted and closes it. The dismiss listeners set by the static
 * show methods use that mark to tell a finished entry from a cancel, and a cancel may finish the
 * Activity.
 */
package ui.passwordinput;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elvator.financial.R;
import com.elvator.financial.secure.PasswordInputView;
import com.elvator.support.app.InputDialog.IInputHandler;

public class PasswordInputDialog extends Dialog implements IInputHandler {

	private PasswordInputView passwordView;
	private int lastKeyCode = -1;
	/**
	 * This is indexed by keyCode minus KEYCODE_0: digit key 0 maps to view key 10, and digit key 1
	 * to view key 0.
	 */
	private int[] keyMap = new int[] { 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private final IInputHandler handler;
	private final IInputHandler forgotHandler;
	/**
	 * This must be set before dismiss in onInput so that the dismiss listener sees it.
	 */
	private boolean submitted = false;

	public PasswordInputDialog(Context context, IInputHandler itemHandler) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

		this.handler = itemHandler;
		this.forgotHandler = null;
	}

	public PasswordInputDialog(Context context, IInputHandler itemHandler, IInputHandler forgotHandler) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

		this.handler = itemHandler;
		this.forgotHandler = forgotHandler;
	}

	public static void showPasswordDialog(final Activity activity, final IInputHandler itemHandler) {
		// Without finishing: dismissing this dialog leaves the Activity open.
		showPasswordDialogDismissing(activity, itemHandler, false);
	}

	/**
	 * 含“忘记密码”入口的口令弹窗：选择“忘记密码”时结果交给 {@code forgotHandler}。
	 * 未提交输入就关闭对话框时结束 Activity。
	 */
	public static void showPasswordDialogWithForgot(final Activity activity, final IInputHandler itemHandler,
			final IInputHandler forgotHandler) {
		final PasswordInputDialog dialog = new PasswordInputDialog(activity, itemHandler, forgotHandler);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!dialog.submitted) {
					activity.finish();
				}
			}
		});
		dialog.show();
	}

	/**
	 * @param finishIfDismissed true 时，未提交输入就关闭对话框会结束 Activity。
	 */
	public static void showPasswordDialogDismissing(final Activity activity, final IInputHandler itemHandler,
			final boolean finishIfDismissed) {
		final PasswordInputDialog dialog = new PasswordInputDialog(activity, itemHandler);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (finishIfDismissed && !dialog.submitted) {
					activity.finish();
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.financial_password_input);

		passwordView = (PasswordInputView) this.findViewById(R.id.myview);
		passwordView.setInputHandler(this);
		// The forgot-password key is shown only when a forgotHandler was given.
		if (forgotHandler != null) {
			passwordView.showForgetPasswordKey();
		}
	}

	@Override
	public void onInput(String result) {
		submitted = true;
		this.dismiss();
		// A result equal to this text goes to forgotHandler; any other result goes to handler when
		// it is set.
		if (TextUtils.equals(result, "忘记密码")) {
			forgotHandler.onInput(result);
		} else if (this.handler != null) {
			this.handler.onInput(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Auto-repeated key downs of the same key skip the announcement and fall through to
		// default handling.
		if (lastKeyCode != keyCode) {
			lastKeyCode = keyCode;
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				passwordView.announceKey(9);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DEL) {
				passwordView.announceKey(11);
				return true;
			} else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				passwordView.announceKey(keyMap[keyCode - KeyEvent.KEYCODE_0]);
				return true;
			}
		}

		// Menu key down is consumed, so only its key up acts, pressing view key 11 the same as
		// delete.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Clearing lastKeyCode lets the next press of the same key be announced again.
		lastKeyCode = -1;
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			passwordView.pressKey(9);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_MENU) {
			passwordView.pressKey(11);
			return true;
		} else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			passwordView.pressKey(keyMap[keyCode - KeyEvent.KEYCODE_0]);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
}
