package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;

import com.elvator.common.CursorMovementConfig;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

public class ConfirmDialog extends FullScreenDialog {

	public interface IOnConfirmHandler extends onResultListener {
	}

	private final String mContent;
	private String okWord;

	public ConfirmDialog(Context context, String content) {
		super(context);
		mContent = content;
	}

	/**
	 * Cancelling speaks the cancel phrase followed by the fragment's prompt.
	 */
	public static ConfirmDialog open(CommonListFragment fragment, String content, onResultListener listener) {
		ConfirmDialog dlg = new ConfirmDialog(fragment.getActivity(), content);
		dlg.setCancelText(fragment.getPromptText());
		dlg.setOnResultListener(listener);
		dlg.show();
		return dlg;
	}

	public static ConfirmDialog open(Context context, String content, onResultListener listener) {
		return open(context, content, null, listener);
	}

	/**
	 * okWord names the confirming action in the prompt and is spoken once confirmed.
	 */
	public static ConfirmDialog open(Context context, String content, String okWord, onResultListener listener) {
		ConfirmDialog dlg = new ConfirmDialog(context, content);
		dlg.okWord = okWord;
		dlg.setOnResultListener(listener);
		dlg.show();
		return dlg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_dialog_confirm);
		optTextViewText();
		compatIceCream(R.id.RelativeLayout);
	}

	@Override
	protected String onOkText() {
		return okWord == null ? super.onOkText() : okWord;
	}

	@Override
	public String optOkText() {
		if (okWord == null) return super.optOkText();
		return CursorMovementConfig.isEnabled() ? okWord : "右滑" + okWord;
	}

	@Override
	public String optPromptText() {
		// The content followed by how to confirm and cancel is both shown and spoken.
		return mContent + "," + optOkText() + "," + optCancelText();
	}

}
