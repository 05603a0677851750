package com.elvator.support.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;

/**
 * Cloud login through the account app: the token and the account JSON come from the AccountManager
 * account of type com.elvator.dmaccount and are kept in memory for this process.
 */
public class NewDAuth {
	public static final String ACCOUNT_TYPE = "com.elvator.dmaccount";
	public static final String AUTH_TOKEN_TYPE = "cloud";
	/** User data key of the account JSON (id, loginname, nickName ...). */
	public static final String KEY_ACCOUNT = "account";

	private static final NewDAuth instance = new NewDAuth();

	private volatile String authToken;
	private volatile String authAccount;

	protected NewDAuth() {
	}

	public static NewDAuth getInstance() {
		return instance;
	}

	public static Account getCloudAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	public static boolean isLogin() {
		return !Fusion.isEmpty(instance.authToken);
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthAccount() {
		return authAccount;
	}

	public void setAuthAccount(String authAccount) {
		this.authAccount = authAccount;
	}

	/**
	 * Takes the token from the account app (signed in there) unless one is already held, then runs
	 * task.runAfter on the worker thread; postTask gets 200 or the error and a text to speak.
	 */
	public void loginCloud(final Activity activity, final String packageName, final IDAuthTask task) {
		final AccountManager manager = AccountManager.get(activity);
		final Bundle options = new Bundle();
		options.putString("package", packageName);
		final String[] error = new String[1];
		AsyncTaskDialog.open(activity, null, "登录星河账号", new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				if (Fusion.isEmpty(authToken)) {
					Account account = getCloudAccount(activity);
					if (account == null) {
						error[0] = "请先在星河App中登录星河账号";
						return -1;
					}
					try {
						AccountManagerFuture<Bundle> future = manager.getAuthToken(account, AUTH_TOKEN_TYPE, options, activity, null, null);
						setAuthToken(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
						setAuthAccount(manager.getUserData(account, KEY_ACCOUNT));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (Fusion.isEmpty(authToken)) {
					error[0] = "星河账号登录失败，请在星河App中重新登录";
					return -1;
				}
				return task.runAfter(activity, dialog, authToken);
			}

			@Override
			public boolean onSuccess() {
				task.postTask(activity, 200, null);
				return true;
			}

			@Override
			public boolean onFail(int code) {
				task.postTask(activity, code, error[0]);
				return true;
			}

			@Override
			public void onCanceled() {
				task.postTask(activity, -1, null);
			}
		});
	}
}
