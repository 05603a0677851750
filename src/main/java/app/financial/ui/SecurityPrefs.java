/*
 * Reads and writes the security settings kept in SharedPreferences, and runs the dialog flow that
 * sets a new access password. verifyAccessPassword first requires an account of the app's account
 * type whose name matches the stored secure account. It then asks for that account's password, and
 * verifyInput checks it against the password held by AccountManager, or remotely when none is
 * held. After a match, askNewPassword, promptInput and onPasswordEntered loop through the pwd
 * field until the new password is entered twice the same. The password is then stored as an MD5
 * hash and the handler gets true. Cancelling, a wrong account or a cloud-login prompt ends with
 * the handler getting false. The remaining methods are direct getters and setters on fixed
 * preference keys.
 */
package app.financial.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.DeviceInfo2;
import com.elvator.support.Fusion;
import com.elvator.support.Md5;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.game.DTO.ApiResponse;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import ui.passwordinput.PasswordInputDialog;

/**
 * 安全相关参数配置访问接口
 */
public class SecurityPrefs {

	private final SharedPreferences prefs;
	/**
	 * Holds the first entry of the new password between the two prompts. Null means the next entry
	 * is the first one, so it is cleared before each new round.
	 */
	private String pwd;
	public SecurityPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public void verifyAccessPassword(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler) {
        // The account name saved by saveSecureAccount, or null if none was ever saved.
        final String secureAccount = prefs.getString("secure_dmaccount", null);
        final AccountManager manager = AccountManager.get(activity);
        final Account accounts[] = manager.getAccountsByType("com.elvator.dmaccount");
        // With no account of that type signed in, the user is offered a cloud login instead of a
        // password prompt.
        if (accounts == null || accounts.length <= 0) {
        	ConfirmDialog.open(activity, "请登录" + secureAccount + "的示例账号后在试!", "登录示例账号", (confirm) -> loginCloudAccount(activity, handler, confirm));
            return;
        }
        // Only the first account returned is compared with the stored secure account name.
        if (!TextUtils.equals(secureAccount, accounts[0].name)) {
        	Fusion.syncForceTTS("当前登录的示例账号不是密保账号，请切换到密保账号:" + secureAccount + "后再试！");
            handler.onRefreshRequest(false);
            return;
        }
        final InputDialog inputDialog = new InputDialog(activity, "请输入示例账号密码");
        InputDialog.setBackConfirm(false);
        inputDialog.setValidator(new Validator() {

            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public int getMaxLength() {
                return -1;
            }

            @Override
            public String isValid(String input) {
            	if(Fusion.isEmpty(input)) {
            		return "输入内容不能为空";
            	} else if(input.length() < 6) {
            		return "密码至少6个字符";
            	} else {
            		return null;
            	}
            }

            @Override
            public String getLimitString() {
                return "密码必须至少6个字符";
            }
        });
        inputDialog.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        inputDialog.setInputNumberFirst(true);
        inputDialog.setOnResultListener((confirm) -> verifyInput(inputDialog, manager, accounts, activity, secureAccount, handler, confirm));
        inputDialog.show();
	}

	private void verifyInput(InputDialog inputDialog, AccountManager manager, Account[] accounts, CommonListActivity activity, String secureAccount,
			CommonListFragment.RefreshRequestHandler handler, boolean confirm) {
        if(confirm) {
        	String inputedPassword = inputDialog.getInput();
        	// The password AccountManager holds for the account. When it is empty, the check is
        	// done by the remote login request below.
        	String password = manager.getPassword(accounts[0]);
            if(TextUtils.isEmpty(password)) {
            	final AsyncPostDialog asyncPostDialog = new AsyncPostDialog(activity, null, "验证");
                asyncPostDialog.setHeader("app", "YOUR_APP_ID");
                asyncPostDialog.setHeader("loginname", secureAccount);
                asyncPostDialog.setHeader("password", Md5.md5(inputedPassword).toLowerCase());
                asyncPostDialog.setHeader("device", DeviceInfo2.getDeviceId());
                asyncPostDialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
                // The secret_key is computed from the headers already set, so it must be added
                // after all of them.
                asyncPostDialog.setHeader("secret_key", SecretUtil.getSecrectKey(activity, asyncPostDialog.getHeaders()));
                asyncPostDialog.request("http://auth.example:8080/api/auth/login.do", new AsyncPostDialog.IAsyncPostTask() {

					@Override
					public boolean onSuccess() {
                    	pwd = null;
                    	askNewPassword(activity, handler);
						return false;
					}

					@Override
					public int handleResponse(String response) throws Exception {
						// Parses the reply as JSON into ApiResponse and hands its code back to
						// AsyncPostDialog.
						final ApiResponse resp = JSON.parseObject(response, ApiResponse.class);
						return resp.getCode();
					}

					@Override
					public boolean onFail() {
						Fusion.syncForceTTS("示例账号密码错误，请重新输入");
                        // Starts the whole check again, including the account checks, so the user
                        // can retry.
                        verifyAccessPassword(activity, handler);
						return true;
					}
                	
                });
            } else {
	        	// Compares the held password with the MD5 hex of the input, ignoring letter case.
	        	if(password.equalsIgnoreCase(Md5.md5(inputedPassword))) {
	            	// Clearing pwd makes the next prompt ask for a new password rather than a
	            	// confirmation.
	            	pwd = null;
	            	askNewPassword(activity, handler);
	        	} else {
					Fusion.syncForceTTS("示例账号密码错误，请重新输入");
                    verifyAccessPassword(activity, handler);
	        	}
            }
        } else {
            // A cancelled dialog tells the caller that nothing changed.
            handler.onRefreshRequest(false);
        }
	}

	private void loginCloudAccount(final CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, boolean confirm) {
        if(confirm) {
        	// Starts the cloud login. Its callbacks do no further work: runAfter always returns
        	// 200 and postTask is empty.
        	NewDAuth.getInstance().loginCloud(activity, activity.getPackageName(), new IDAuthTask() {

    			@Override
    			public int runAfter(Context context, AsyncTaskDialog dialog, String result) {
    				return 200;
    			}

    			@Override
    			public void postTask(Context context, int type, String result) {

    			}
            });
        }
        
        // Runs whether or not the login was accepted, so the caller has to call
        // verifyAccessPassword again after signing in.
        handler.onRefreshRequest(false);
	}
	
	private void onPasswordEntered(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, String password) {
		// The first entry is stored and a confirmation is asked. A matching second entry is saved
		// and reported as true. A different second entry, such as 1234 then 1235, clears pwd and
		// starts over with a message.
		if (pwd == null) {
			pwd = password;
			askNewPassword(activity, handler);
        } else if (TextUtils.equals(pwd, password)) {
            saveSecurePassword(password);
            handler.onRefreshRequest(true);
        } else {
            pwd = null;
			promptInput(activity, handler, "两次输入密码不一致，请重新输入");
        }
	}
	
	private void askNewPassword(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler) {
		// The prompt depends only on whether a first entry is held in pwd.
		promptInput(activity, handler, TextUtils.isEmpty(pwd) ? "请设置四位数新密码" : "请确认新密码");
	}

	private void promptInput(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, String prompt) {
		Fusion.syncTTS(prompt);
		// Each accepted entry goes back to onPasswordEntered, which decides whether to prompt
		// again.
		PasswordInputDialog.showPasswordDialogDismissing(activity, (password) -> onPasswordEntered(activity, handler, password), true);
	}

	public boolean checkPassword(String pwd) {
		final String encrypted = prefs.getString("secure_pwd", null);
		// With no stored hash, any password is accepted.
		if (TextUtils.isEmpty(encrypted)) {
			return true;
		}
		// Unlike the account check in verifyInput, this comparison is case-sensitive against the
		// stored MD5 string.
		return TextUtils.equals(Md5.md5(pwd), encrypted);
	}

	public boolean hasSecurePassword() {
		// Tests only that the key exists, while checkPassword also treats an empty stored value as
		// no password.
		return prefs.contains("secure_pwd");
	}

	public boolean isRememberAccount() {
		// Remembering the account defaults to on, while the other remember flags default to off.
		return prefs.getBoolean("remember_account", true);
	}

	public boolean isRememberCateProject() {
		return prefs.getBoolean("remember_cate_project", false);
	}

	public boolean isRememberTarget() {
		return prefs.getBoolean("remember_target", false);
	}

	public void clearSecurePassword() {
		// commit writes synchronously, so the change can be read back as soon as this returns.
		prefs.edit().remove("secure_pwd").commit();
	}

	public void setRememberCateProject(boolean remember) {
		prefs.edit().putBoolean("remember_cate_project", remember).commit();
	}

	public void setRememberTarget(boolean remember) {
		prefs.edit().putBoolean("remember_target", remember).commit();
	}

	public void setRememberAccount(boolean remember) {
		prefs.edit().putBoolean("remember_account", remember).commit();
	}

	public void saveSecureAccount(String account, String pwd) {
		// The account name and the password hash are written in one commit, so they are stored
		// together.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("secure_dmaccount", account);
		edit.putString("secure_pwd", Md5.md5(pwd));
		edit.commit();
	}

	public void saveSecurePassword(String pwd) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("secure_pwd", Md5.md5(pwd));
		edit.commit();
	}
}
