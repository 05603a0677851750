/*
 * A full-screen confirmation dialog whose title and spoken prompt are the given content followed
 * by a fixed gesture hint. Swiping left cancels and swiping right confirms, as FullScreenDialog
 * defines. The open helpers build the dialog, attach the result listener and show it.
 */
package com.elvator.support;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.elvator.remotecontroller.R;

public class ConfirmDialog extends FullScreenDialog {

	private final String mContent;

	public ConfirmDialog(Context context, String content) {
		super(context);
		mContent = content;
	}

	public static void open(CommonList list, String content, onResultListener listener) {
		ConfirmDialog dlg = new ConfirmDialog(list.getActivity(), content);
		// The list's prompt becomes the cancel text, so cancelling speaks the fixed cancel phrase
		// followed by that prompt.
		dlg.setCancelText(list.getPromptText());
		dlg.setOnResultListener(listener);
		dlg.show();
	}

	public static void open(Activity activity, String text, onResultListener listener) {
		ConfirmDialog dlg = new ConfirmDialog(activity, text);
		dlg.setOnResultListener(listener);
		dlg.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_dialog_confirm);
		optTextViewText();
		compatIceCream(R.id.RelativeLayout);
	}

	@Override
	public String optHelpText() {
		return "左滑取消,右滑确认";
	}

	@Override
	public String optPromptText() {
		// The result is the content, then ". ", then the help hint; it is used both for the title
		// and for speech.
		return mContent + ". " + optHelpText();
	}

}
