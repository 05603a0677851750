/*
 * Provides a full-screen text input dialog, static helpers that open it from a list fragment, and
 * two reusable validators. The openInput overloads all end in the nine-argument version, which
 * sets up the dialog from its arguments and shows it. When the dialog reports success, the
 * caller's IInputHandler receives the entered text.
 */
package com.elvator.music;

import android.content.Context;
import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListFragment;

public class MusicInputDialog extends InputDialog {

    /**
     * Accepts at most 16 characters and rejects text that is empty once ASCII spaces and
     * full-width spaces (U+3000) are removed. The length is checked before stripping, so spaces
     * count toward the 16.
     */
    public static Validator nameValidator = new Validator() {
        public int getMaxLength() {
            return -1;
        }

        public boolean isMultiLine() {
            return false;
        }

        public String getLimitString() {
            return "";
        }

        // For example, three full-width spaces pass the length check but strip to nothing and get
        // the empty-input message. Text that passes both checks returns null.
        public String isValid(String content) {
            if (null != content && content.length() > 16) {
                return "最多输入16个字符";
            }
            content = content.replaceAll(" ", "").replaceAll("\u3000", "");
            if (Fusion.isEmpty(content)) {
                return "输入内容不能为空";
            } else {
                return null;
            }
        }
    };

    /**
     * Only enforces a 100-character cap: empty input passes, and 101 characters get the limit
     * message.
     */
    public static Validator lengthValidator = new Validator() {
        public int getMaxLength() {
            return -1;
        }

        public boolean isMultiLine() {
            return false;
        }

        public String getLimitString() {
            return "";
        }

        public String isValid(String content) {
            if (null != content && content.length() > 100) {
                return "最多输入100个字符";
            }
            return null;
        }
    };

    public MusicInputDialog(Context context, String title) {
        super(context, title);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All overloads end here. The cancel text is the fragment's prompt text and a null text opens
     * an empty field. The handler is called with trimmed input only when the dialog reports
     * success and a handler was given.
     */
    public static void openInput(final CommonListFragment fragment, String title, String text, boolean clearInput, int inputType, boolean inputNumberInFirst,
                                 int omitNotSpeakKey, Validator validator, final IInputHandler inputHandler) {
        final InputDialog dialog = new MusicInputDialog(fragment.getActivity(), title);
        dialog.setCancelText(fragment.getPromptText());
        dialog.setInput(null == text ? "" : text);
        dialog.setHintDefault(clearInput);
        dialog.setValidator(validator);
        dialog.setInputType(inputType);
        dialog.setInputNumberFirst(inputNumberInFirst);
        dialog.setInputNotSpeakKeyValue(omitNotSpeakKey);
        dialog.setOnResultListener(new FullScreenDialog.onResultListener() {
            public void onResult(boolean success) {
                if (success && null != inputHandler) {
                    inputHandler.onInput(dialog.getInput().trim());
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens the dialog with clearInput set to false.
     */
    public static void openInput(CommonListFragment fragment, String title, String text, int inputType, boolean inputNumberInFirst, int omitNotSpeakKey, Validator validator, final IInputHandler inputHandler) {
        openInput(fragment, title, text, false, inputType, inputNumberInFirst, omitNotSpeakKey, validator, inputHandler);
    }

    /**
     * Also sets inputNumberInFirst to false and omitNotSpeakKey to 0.
     */
    public static void openInput(CommonListFragment fragment, String title, String text, int inputType, Validator validator, final IInputHandler inputHandler) {
        openInput(fragment, title, text, inputType, false, 0, validator, inputHandler);
    }
}
