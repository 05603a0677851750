/*
 * Shows PasswordInputView as a fullscreen dialog and relays its entries. The view calls onInput
 * here, which dismisses and forwards the forget-password label to forgetPwdHandler, and forwards
 * any other text to inputHandler. Hardware keys are mapped onto the view's keypad cells: key down
 * speaks the cell and key up commits it with doCmd. The caller then answers with onPasswordError,
 * which clears the entry for another try, or with onPasswordVerified, which dismisses. hasInputed
 * records whether an entry was delivered, so the finish-on-cancel listener can tell a cancel from
 * a completed entry.
 */
package com.elvator.notepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elvator.support.app.InputDialog;

public class PasswordInputDialog extends Dialog implements InputDialog.IInputHandler {
    public PasswordInputDialog(Context context, InputDialog.IInputHandler inputHandler) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

        this.inputHandler = inputHandler;
        this.forgetPwdHandler = null;
    }

    public PasswordInputDialog(Context context, InputDialog.IInputHandler doubleInputHandler, InputDialog.IInputHandler forgetPwdHandler) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

        this.inputHandler = doubleInputHandler;
        this.forgetPwdHandler = forgetPwdHandler;
    }
    
    /**
     * Key being held; auto-repeated onKeyDown calls for the same code skip the speech block, and
     * onKeyUp resets it to -1.
     */
    private int lastKeyCode = -1;
    
    //键盘映射,数字键0-9对应的按键区序号
    private int[] keyMap = { 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    private final InputDialog.IInputHandler inputHandler;
    private final InputDialog.IInputHandler forgetPwdHandler;
    /**
     * Set on every delivered entry, forget-password included, and cleared by onPasswordError.
     */
    private boolean hasInputed = false;
    private PasswordInputView calculatorView;

    public static PasswordInputDialog show(final Activity activity, final InputDialog.IInputHandler inputHandler) {
    	return show(activity, inputHandler, false);
    }

    public static PasswordInputDialog show(final Activity activity, final InputDialog.IInputHandler inputHandler, final boolean isFinishOnCancel) {
        PasswordInputDialog dlg = new PasswordInputDialog(activity, inputHandler);
        if (isFinishOnCancel) {
            // Dismissing before any entry was delivered, for example with the back key, finishes
            // the host activity.
            dlg.setOnDismissListener(dialog -> {
                if (!dlg.hasInputed) {
                    activity.finish();
                }
            });
        }
        dlg.show();

        return dlg;
    }

    public static PasswordInputDialog show(final Activity activity, final InputDialog.IInputHandler inputHandler,
            final InputDialog.IInputHandler forgetPwdHandler) {
        PasswordInputDialog dlg = new PasswordInputDialog(activity, inputHandler, forgetPwdHandler);
        dlg.show();

        return dlg;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_input);

        calculatorView = findViewById(R.id.myview);
        // The view reports each four-digit entry and the forget-password press back through
        // onInput.
        calculatorView.setInputHandler(this);
        if (forgetPwdHandler != null) {
            calculatorView.enableForgetPwd();
        }
    }

    @Override
    public void onInput(String text) {
        hasInputed = true;
        // Matches the label that enableForgetPwd puts in cell 9, which doCmd passes on as input.
        if (TextUtils.equals(text, "忘记密码")) {
            dismiss();

            if (forgetPwdHandler != null) {
                forgetPwdHandler.onInput(text);
            }
        } else {
            if (inputHandler != null) {
                inputHandler.onInput(text);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (lastKeyCode != keyCode) {
            lastKeyCode = keyCode;
            //长按不朗读
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Center maps to cell 9 (blank or forget-password) and delete to cell 11, the
                // delete key.
                calculatorView.speak(9);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                calculatorView.speak(11);
                return true;
            }
            switch (keyCode) {
               case KeyEvent.KEYCODE_0:
               case KeyEvent.KEYCODE_1:
               case KeyEvent.KEYCODE_2:
               case KeyEvent.KEYCODE_3:
               case KeyEvent.KEYCODE_4:
               case KeyEvent.KEYCODE_5:
               case KeyEvent.KEYCODE_6:
               case KeyEvent.KEYCODE_7:
               case KeyEvent.KEYCODE_8:
               case KeyEvent.KEYCODE_9:
                  // keyMap turns a digit into its cell: KEYCODE_0 gives keyMap[0] = 10, the
                  // bottom-middle "0" cell, and KEYCODE_5 gives 4, the "5" cell.
                  calculatorView.speak(keyMap[keyCode - KeyEvent.KEYCODE_0]);
                  return true;
            }
        }

        // Menu is swallowed on key down because onKeyUp uses it as delete.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        lastKeyCode = -1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            calculatorView.doCmd(9);

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_MENU) {
            calculatorView.doCmd(11);

            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                calculatorView.doCmd(keyMap[keyCode - KeyEvent.KEYCODE_0]);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    public void onPasswordError() {
        // Cleared so that dismissing after a wrong entry still counts as a cancel for the
        // finish-on-cancel listener.
        hasInputed = false;
        calculatorView.refreshView();
    }

    public void onPasswordVerified() {
        dismiss();
    }
}
