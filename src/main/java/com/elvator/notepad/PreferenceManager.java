/*
 * Stores the notepad's settings in SharedPreferences: a speak-password toggle, a secure-lock
 * toggle, a one-time move-menu prompt flag, and an MD5 hash of a lock password bound to a cloud
 * account name. Password recovery runs as a chain of dialogs. forgetPassword checks the device's
 * account of the fixed type against the bound name, verifyAccountPassword confirms that account's
 * password locally or through a server login, and inputSecurePwd asks for the new password twice.
 * Two fields carry state between those dialog callbacks, and the handler receives true once a new
 * password is saved.
 */
package com.elvator.notepad;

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

public class PreferenceManager {
    public static final String PREFERENCES_NAME = "com.elvator.notepad_preferences";
    private static final String PRE_PASSWORD = "password";
    private static final String PRE_MOVE_MENU_PROMPTED = "move_menu_prompted";
    private static final String PRE_SECURE_ENABLE = "secure_enable";
    private static final String PRE_SPEAK_PWD_ENABLE = "speak_pwd_enable";
    private static final String PRE_SECURE_DMACCOUNT = "secure_dmaccount";
    private final SharedPreferences sp;
    /**
     * Holds the first entry of the new password while the confirmation entry is awaited; null
     * means the next entry counts as the first.
     */
    private String newSecurePwd;
    /**
     * Account name to bind with the new password, set only after the account is verified. While it
     * is non-null, setSecurePwd is used instead of updateSecurePwd, and it is cleared once saved.
     */
    private String newSecureDmAccount;

    /**
     * Static form for callers without an instance; it reads the same file and key with the same
     * default of true.
     */
    public static boolean isSpeakPwdEnable(Context context) {
        return context.getSharedPreferences(PreferenceManager.PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(PRE_SPEAK_PWD_ENABLE, true);
    }

    /**
     * Any input passes while no hash is stored or the stored hash is empty. Otherwise the MD5 of
     * the input must equal the stored string exactly, case included.
     */
    public boolean checkSecurePwd(String input) {
        String sp_pwd = sp.getString(PRE_PASSWORD, null);
        return TextUtils.isEmpty(sp_pwd) || TextUtils.equals(Md5.md5(input), sp_pwd);
    }

    /**
     * Only the first account of the fixed type is considered. If its name matches the bound one,
     * verification starts at once. If nothing is bound yet, the user is first asked to bind. If a
     * different name is bound, a spoken message names the required account and the handler gets
     * false.
     */
    public void forgetPassword(final CommonListActivity activity, final CommonListFragment.RefreshRequestHandler handler) {
        String secure_account = sp.getString(PRE_SECURE_DMACCOUNT, null);
        final AccountManager am = AccountManager.get(activity);
        final Account[] accounts = am.getAccountsByType("com.elvator.dmaccount");
        if (accounts != null && accounts.length > 0) {
            Account account = accounts[0];
            final String dmAccount = account.name;
            if (TextUtils.equals(secure_account, dmAccount)) {
                verifyAccountPassword(activity, handler, am, accounts, dmAccount);
            } else if (TextUtils.isEmpty(secure_account)) {
                ConfirmDialog.open(activity, "为了确保您的数据安全，找回密码需绑定示例账号。", "验证", new ConfirmDialog.IOnConfirmHandler() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            verifyAccountPassword(activity, handler, am, accounts, dmAccount);
                        }
                    }
                });
            } else {
                Fusion.syncForceTTS("当前登录的示例账号不是密保账号，请切换到密保账号:" + secure_account + "后再试！");
                handler.onRefreshRequest(false);
            }
        } else {
            // With no such account on the device, this offers a cloud login whose callbacks do
            // nothing, and the handler gets false either way, so recovery has to be started again
            // after logging in.
            ConfirmDialog.open(activity, "请登录" + secure_account + "的示例账号后在试!", "登录示例账号", new ConfirmDialog.IOnConfirmHandler() {
                @Override
                public void onResult(boolean confirmed) {
                    if (confirmed) {
                        NewDAuth.getInstance().loginCloud(activity, activity.getPackageName(), new IDAuthTask() {
                            @Override
                            public int runAfter(Context context, AsyncTaskDialog dialog, String authToken) {
                                return 200;
                            }

                            @Override
                            public void postTask(Context context, int nRet, String error) {

                            }
                        });
                    }
                    handler.onRefreshRequest(false);
                }
            });
        }
    }

    /**
     * Tests only that the key exists, so a stored empty string still counts as a password here
     * while checkSecurePwd treats it as none.
     */
    public boolean hasSecurePwd() {
        return sp.contains("password");
    }

    public boolean isMoveMenuPrompted() {
        return sp.getBoolean(PRE_MOVE_MENU_PROMPTED, false);
    }

    public boolean isSecureEnable() {
        // Security counts as on until it is explicitly turned off.
        return sp.getBoolean(PRE_SECURE_ENABLE, true);
    }

    public boolean isSpeakPwdEnable() {
        return sp.getBoolean(PRE_SPEAK_PWD_ENABLE, true);
    }

    public void rmSecurePwd() {
        // Removes only the hash; the bound account name stays, so a later recovery still requires
        // that account.
        sp.edit().remove(PRE_PASSWORD).commit();
    }

    public void setMoveMenuPrompted() {
        sp.edit().putBoolean(PRE_MOVE_MENU_PROMPTED, true).commit();
    }

    public void setSecureEnable(boolean enabled) {
        sp.edit().putBoolean(PRE_SECURE_ENABLE, enabled).commit();
    }

    public void setSecurePwd(String dmAccount, String pwd) {
        // Account name and hash go into one commit so they are written together.
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(PRE_SECURE_DMACCOUNT, dmAccount);
        edit.putString(PRE_PASSWORD, Md5.md5(pwd));
        edit.commit();
    }

    public void setSpeakPwdEnable(boolean enabled) {
        sp.edit().putBoolean(PRE_SPEAK_PWD_ENABLE, enabled).commit();
    }

    /**
     * Replaces the hash but keeps whatever account is already bound.
     */
    public void updateSecurePwd(String pwd) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(PRE_PASSWORD, Md5.md5(pwd));
        edit.commit();
    }

    /**
     * 请输入四位数新密码
     */
    private void inputSecurePwd(final CommonListActivity activity, final CommonListFragment.RefreshRequestHandler handler) {
        // The prompt follows the state: with no first entry yet it asks for a four-digit new
        // password, otherwise it asks for confirmation.
        inputSecurePwd(activity, handler, TextUtils.isEmpty(newSecurePwd) ? "请设置四位数新密码" : "请确认新密码");
    }

    /**
     * 请输入四位数新密码
     */
    private void inputSecurePwd(final CommonListActivity activity, final CommonListFragment.RefreshRequestHandler handler, String tts) {
        Fusion.syncTTS(tts);
        // The one-element array lets the anonymous handler reach the dialog that show returns,
        // since that result is only known after the handler object is built.
        final PasswordInputDialog[] dialogs = new PasswordInputDialog[1];
        dialogs[0] = PasswordInputDialog.show(activity, new InputDialog.IInputHandler() {
            @Override
            public void onInput(final String input) {
                // Example: entering 1234 stores it, closes the dialog and reopens it for
                // confirmation. A second 1234 saves the hash and sends true, while 1243 resets the
                // first entry and restarts with a mismatch message.
                if (newSecurePwd == null) {
                    newSecurePwd = input;
                    dialogs[0].onPasswordVerified();
                    inputSecurePwd(activity, handler);
                } else if (TextUtils.equals(newSecurePwd, input)) {
                    // A pending account means this run came from account verification, so the
                    // account is bound along with the hash and then cleared.
                    if (newSecureDmAccount != null) {
                        setSecurePwd(newSecureDmAccount, input);
                        newSecureDmAccount = null;
                    } else {
                        updateSecurePwd(input);
                    }
                    Fusion.syncForceTTS("密码设置成功");
                    dialogs[0].onPasswordVerified();
                    handler.onRefreshRequest(true);
                } else {
                    newSecurePwd = null;
                    dialogs[0].onPasswordVerified();
                    inputSecurePwd(activity, handler, "两次输入密码不一致，请重新输入");
                }
            }
        }, true);
    }

    /**
     * Wrong passwords speak an error and reopen this same dialog, so the user can retry without
     * limit; cancelling sends false to the handler.
     */
    private void verifyAccountPassword(final CommonListActivity activity, final CommonListFragment.RefreshRequestHandler handler, final AccountManager am, final Account[] accounts, final String dmAccount) {
        final InputDialog dialog = new InputDialog(activity, "请输入示例账号密码");
        InputDialog.setBackConfirm(false);
        dialog.setValidator(new Validator() {
            @Override
            public String getLimitString() {
                return "密码必须至少6个字符";
            }

            @Override
            public int getMaxLength() {
                return -1;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }

            @Override
            public String isValid(String input) {
                // Accepts only non-empty input of six or more characters.
                if (Fusion.isEmpty(input)) {
                    return "输入内容不能为空";
                } else if (input.length() < 6) {
                    return "密码至少6个字符";
                }
                return null;
            }
        });
        dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog.setInputNumberFirst(true);
        dialog.setOnResultListener(new InputDialog.OnResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    final String input = dialog.getInput();
                    // If the AccountManager holds a password for the account, it is compared
                    // locally; if not, the server decides.
                    String pwd = am.getPassword(accounts[0]);
                    if (TextUtils.isEmpty(pwd)) {
                        AsyncPostDialog posttask = new AsyncPostDialog(activity, null, "验证");
                        posttask.setHeader("app", "YOUR_APP_ID");
                        posttask.setHeader("loginname", dmAccount);
                        // The server receives the lowercase MD5 of the input rather than the text
                        // itself.
                        posttask.setHeader("password", Md5.md5(input).toLowerCase());
                        posttask.setHeader("device", DeviceInfo2.getDeviceId());
                        posttask.setHeader("temp", String.valueOf(System.currentTimeMillis()));
                        // The secret key is computed from the headers set so far, so it has to be
                        // added after all the other headers.
                        posttask.setHeader("secret_key", SecretUtil.getSecrectKey(activity, posttask.getHeaders()));
                        posttask.request("http://cloud.example:8080/cloud/api/auth/login.do", new AsyncPostDialog.IAsyncPostTask() {
                            @Override
                            public int handleResponse(String response) throws Exception {
                                // The code parsed from the JSON response is returned as the task's
                                // result.
                                ApiResponse apiResponse = JSON.parseObject(response, ApiResponse.class);
                                return apiResponse.getCode();
                            }

                            @Override
                            public boolean onSuccess() {
                                // Clearing the first entry makes the next prompt ask for a new
                                // password rather than a confirmation.
                                newSecurePwd = null;
                                newSecureDmAccount = dmAccount;
                                inputSecurePwd(activity, handler);
                                return false;
                            }

                            @Override
                            public boolean onFail() {
                                Fusion.syncForceTTS("示例账号密码错误，请重新输入");
                                verifyAccountPassword(activity, handler, am, accounts, dmAccount);
                                return true;
                            }
                        });
                    } else if (pwd.equalsIgnoreCase(Md5.md5(input))) {
                        newSecurePwd = null;
                        newSecureDmAccount = dmAccount;
                        inputSecurePwd(activity, handler);
                    } else {
                        Fusion.syncForceTTS("示例账号密码错误，请重新输入");
                        verifyAccountPassword(activity, handler, am, accounts, dmAccount);
                    }
                } else {
                    handler.onRefreshRequest(false);
                }
            }
        });
        dialog.show();
    }

    public PreferenceManager(SharedPreferences sp) {
        this.sp = sp;
    }
}
