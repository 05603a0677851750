package com.elvator.support.app;

/**
 * An IAsyncTask whose results are told by the dialog.
 */
public abstract class DefaultAsyncTask implements IAsyncTask {
	@Override
	public boolean onSuccess() {
		return false;
	}

	@Override
	public boolean onFail(int code) {
		return false;
	}

	@Override
	public void onCanceled() {
	}
}
