/*
 * Builds the app's spoken settings menu as a list of command items and sends each click, by its
 * numeric id, to a nested list fragment, a toggle stored in DatabaseManager, or a dialog flow.
 * Turning on password protection is a chain of callbacks. It first verifies the password of an
 * existing system account of the app's type, or logs in to the cloud if there is none.
 * promptPassword and onPasswordEntered then collect the four-digit password twice and save it
 * through SecurityPrefs. passWord_first and changePassword are fields shared by those callbacks,
 * so both ways into the two-entry round reset them first. Each toggle calls refreshFragment so the
 * label beside an item matches the stored value.
 */
package app.financial.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.financial.MainActivity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.syncv1.Syncv1Activity;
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

import java.util.List;

public class SettingsFragment extends CommonListFragment {
    /**
     * Holds the first of the two new-password entries. When it is null or empty, the next entry
     * counts as the first; otherwise the next entry is the confirmation.
     */
    private String passWord_first;
    /**
     * Chooses between the change flow, which saves only the password, and the enable flow, which
     * saves it with the account name. It also picks the prompt wording.
     */
    private boolean changePassword = false;
    /**
     * Shared store for the protection password, the bound account name and the preference-memory
     * switches that are read and written below.
     */
    private final SecurityPrefs settings;

    public SettingsFragment(CommonListActivity activity) {
        super(activity);
        // The cast throws ClassCastException unless the hosting activity is a MainActivity.
        settings = ((MainActivity)activity).passwordManager;
    }

    /**
     * Logs in to the cloud through NewDAuth and opens the sync activity only when postTask gets
     * 200. For any other code, the failure text is spoken if it is non-empty.
     */
    private void enterSyncFragment() {
        NewDAuth.getInstance().loginCloud(mActivity, mActivity.getPackageName(), new IDAuthTask() {
            @Override
            public void postTask(Context context, int result, String failString) {
                if (result == 200) {
                    context.startActivity(new Intent(context, Syncv1Activity.class));
                } else if(!Fusion.isEmpty(failString)) {
                    Fusion.syncForceTTS(failString);
                }
            }
            @Override
            public int runAfter(Context context, AsyncTaskDialog dialog, String results) {
                // The results string is ignored here.
                return 200;
            }
        });
    }

    /**
     * Starts the enable flow. It clears the shared entry state, then either asks to verify an
     * existing account's password or asks to log in first. Both paths end in promptPassword.
     */
    private void enablePasswordProtection() {
        passWord_first = null;
        changePassword = false;
        AccountManager systemAccount = AccountManager.get(mActivity);
        Account[] accounts = systemAccount.getAccountsByType("com.elvator.dmaccount");
        // Only accounts[0] is used later, both to check the account password and to bind the
        // protection password.
        if (accounts != null && accounts.length > 0) {
            ConfirmDialog.open(mActivity, "为了确保您的数据安全，启用密码保护需验证星河账号，以便于您后续找回密码。", "验证", (result) -> onAccountVerifyConfirm(systemAccount, accounts, result));
        } else {
            ConfirmDialog.open(mActivity, "为了确保您的数据安全，启用密码保护需登录星河账号，以便于您后续找回密码。", "登录", (result) -> loginAndEnable(result));
        }
    }

    /**
     * Opens a sub-list of three memory switches. Each item id matches a case below, and each click
     * flips the stored value and speaks the new state.
     */
    private void openPreferenceSettings() {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> comlist) {
                comlist.add(new CommandItem(0, "记住上次使用的分类及项目", settings.isRememberCateProject() ? "开启" : "关闭"));
                comlist.add(new CommandItem(1, "记住上次使用的对象", settings.isRememberTarget() ? "开启" : "关闭"));
                comlist.add(new CommandItem(2, "记住上次使用的账户", (!settings.isRememberAccount()) ? "关闭" : "开启"));
            }
            @Override
            public String getPromptText() {
                return "偏好记忆设置界面";
            }
            @Override
            public void onCmdItemClicked(CommandItem cmdItem) {
                int cmdStringIdx = cmdItem.cmdStrId;
                switch (cmdStringIdx) {
                    case 0: {
                        boolean cateProj = settings.isRememberCateProject();
                        settings.setRememberCateProject(!cateProj);
                        // The old value is spoken inverted: true before the flip means the switch
                        // is now off.
                        Fusion.syncTTS(cateProj ? "已关闭" : "已开启");
                        break;
                    }
                    case 1: {
                        boolean target = settings.isRememberTarget();
                        settings.setRememberTarget(!target);
                        Fusion.syncTTS(target ? "已关闭" : "已开启");
                        break;
                    }
                    case 2: {
                        boolean account = settings.isRememberAccount();
                        settings.setRememberAccount(!account);
                        Fusion.syncTTS(account ? "已关闭" : "已开启");
                        break;
                    }
                }
                // Rebuilds the list so the on/off labels show the values just written. It also
                // runs for an id that matches no case.
                refreshFragment();
            }
        });
    }

    private void openPasswordSettings() {
        // Without a stored password, this item starts the enable flow instead of the management
        // list.
        if (!settings.hasSecurePassword()) {
            enablePasswordProtection();
            return;
        }

        mActivity.enter(new CommonListFragment(mActivity) {
            // A correct password clears protection and leaves the sub-list. A wrong one reopens
            // the dialog with an error prompt, and this repeats until an entry matches.
            private void removeSecurePassword(String password) {
                if (settings.checkPassword(password)) {
                    settings.clearSecurePassword();
                    Fusion.syncForceTTS("删除成功");
                    mActivity.back();
                } else {
                    startRemoveSecurePwd("密码错误，请重新输入");
                }
            }

            // Once the old password is confirmed, control passes to promptPassword. Because case 1
            // set changePassword, it asks for the new password twice.
            private void updateSecurePassword(String password) {
                if (settings.checkPassword(password)) {
                    promptPassword();
                } else {
                    startUpdateSecurePwd("密码错误，请重新输入");
                }
            }

            private void startRemoveSecurePwd(String message) {
                Fusion.syncTTS(message);
                // this is the anonymous fragment, so the callback reaches its own helpers and not
                // the outer fragment's.
                PasswordInputDialog.showPasswordDialog(mActivity, this::removeSecurePassword);
            }

            private void startUpdateSecurePwd(String message) {
                Fusion.syncTTS(message);
                PasswordInputDialog.showPasswordDialog(mActivity, this::updateSecurePassword);
            }

            @Override
            public void fillListView(List<BaseItem2> comlist) {
                comlist.add(new CommandItem(0, "删除密码"));
                comlist.add(new CommandItem(1, "修改密码"));
            }
            @Override
            public String getPromptText() {
                return "密码保护设置界面";
            }
            @Override
            public void onCmdItemClicked(CommandItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case 0: {
                        // remove password.
                        startRemoveSecurePwd("请输入原密码");
                        break;
                    }

                    case 1: {
                        // update password.
                        passWord_first = null;
                        // Both fields are reset before the old-password check, so
                        // onPasswordEntered treats the next entry as the first new password and
                        // saves it without an account name.
                        changePassword = true;
                        startUpdateSecurePwd("请输入原密码");
                        break;
                    }
                }
            }
        });
    }

    /**
     * Picks the prompt from the two shared fields. An empty passWord_first asks for a new password
     * and a stored one asks for confirmation; changePassword only changes the wording.
     */
    private void promptPassword() {
        if (changePassword) {
            showPasswordPrompt(TextUtils.isEmpty(passWord_first) ? "请设置四位数新密码" : "请确认新密码");
        } else {
            showPasswordPrompt(TextUtils.isEmpty(passWord_first) ? "请设置四位数密码" : "请确认密码");
        }
    }

    private void showPasswordPrompt(String message) {
        Fusion.syncTTS(message);
        // Every entry goes to onPasswordEntered, which calls back here until two entries match.
        PasswordInputDialog.showPasswordDialog(mActivity, this::onPasswordEntered);
    }

    private void onAccountVerifyConfirm(AccountManager systemAccount, Account[] accounts, boolean result) {
        // A false result means the confirm dialog was declined, and nothing further happens.
        if (result) {
            askAccountPassword(systemAccount, accounts);
        }
    }

    /**
     * Uses the same cloud login as sync, but success starts password entry instead of opening an
     * activity. A declined dialog skips the login entirely.
     */
    private void loginAndEnable(boolean result) {
        if (result) {
            NewDAuth.getInstance().loginCloud(mActivity, mActivity.getPackageName(), new IDAuthTask() {
                @Override
                public void postTask(Context context, int result, String failString) {
                    if (result == 200) {
                        promptPassword();
                    } else if(!Fusion.isEmpty(failString)) {
                        Fusion.syncForceTTS(failString);
                    }
                }
                @Override
                public int runAfter(Context context, AsyncTaskDialog dialog, String results) {
                    return 200;
                }
            });
        }
    }

    /**
     * Two-step state machine on passWord_first. Example: entering 1234 stores it and asks for
     * confirmation. A second 1234 saves it. A second 4321 instead clears passWord_first and
     * restarts from a new first entry.
     */
    private void onPasswordEntered(String password) {
        if (TextUtils.isEmpty(passWord_first)) {
            passWord_first = password;
            promptPassword();
        } else if (TextUtils.equals(passWord_first, password)) {
            if (changePassword) {
                // The change flow stores only the new password.
                settings.saveSecurePassword(password);
                Fusion.syncForceTTS("密码修改成功");
            } else {
                // 保存账户名和密码。
                AccountManager systemAccount = AccountManager.get(mActivity);
                Account[] accounts = systemAccount.getAccountsByType("com.elvator.dmaccount");
                // The account is read again at save time. If none exists, nothing is saved and
                // passWord_first stays set.
                if (accounts != null && accounts.length > 0) {
                    settings.saveSecureAccount(accounts[0].name, password);
                    Fusion.syncForceTTS("密码保护已开启");
                    // Refreshes the top-level list once protection has been enabled.
                    refreshFragment();
                } else {
                    Fusion.syncTTS("星河账号异常");
                }
            }
        } else {
            passWord_first = null;
            showPasswordPrompt("两次输入密码不一致，请重新输入");
        }
    }

    /**
     * Checks the typed account password. If the system account stores no password, the server is
     * asked through an async post. Otherwise the stored value is compared with the MD5 of the
     * input.
     */
    private void verifyAccountPassword(AccountManager systemAccount, Account[] accounts, String password) {
        String passWord = systemAccount.getPassword(accounts[0]);
        String userName = accounts[0].name;
        if (TextUtils.isEmpty(passWord)) {
            AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "验证");
            dialog.setHeader("app", "YOUR_APP_ID");
            dialog.setHeader("loginname", userName);
            // The server receives a lowercase MD5 of the typed password, not the password itself.
            dialog.setHeader("password", Md5.md5(password).toLowerCase());
            dialog.setHeader("device", DeviceInfo2.getDeviceId());
            dialog.setHeader("temp", String.valueOf(System.currentTimeMillis()));
            // secret_key is computed from the headers already set, so it must be added after all
            // the others.
            dialog.setHeader("secret_key", SecretUtil.getSecrectKey(mActivity, dialog.getHeaders()));
            dialog.request("http://cloud.example:8080/cloud/api/auth/login.do", new AsyncPostDialog.IAsyncPostTask() {
                @Override
                public int handleResponse(String content) throws Exception {
                    // Returns the code field of the JSON response as the task result.
                    return JSON.parseObject(content, ApiResponse.class).getCode();
                }
                @Override
                public boolean onFail() {
                    // On failure the error is spoken and the input dialog reopens for another try.
                    Fusion.syncForceTTS("星河账号密码错误，请重新输入");
                    askAccountPassword(systemAccount, accounts);
                    return true;
                }
                @Override
                public boolean onSuccess() {
                    promptPassword();
                    return false;
                }
            });
        } else {
            // Compared ignoring case, so a stored hash in upper or lower hex matches the MD5
            // string either way.
            if (passWord.equalsIgnoreCase(Md5.md5(password))) {
                promptPassword();
            } else {
                Fusion.syncForceTTS("星河账号密码错误，请重新输入");
                askAccountPassword(systemAccount, accounts);
            }
        }
    }

    /**
     * Opens a masked password input. The Validator rejects empty text and text shorter than six
     * characters before verifyAccountPassword receives it.
     */
    private void askAccountPassword(AccountManager systemAccount, Account[] accounts) {
        // Turns off the back-press confirmation before this input dialog is opened.
        InputDialog.setBackConfirm(false);
        InputDialog.openInput(mActivity, "请输入星河账号密码", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new Validator() {
            @Override
            public String getLimitString() { return "密码必须至少6个字符"; }
            @Override
            public int getMaxLength() { return -1; }
            @Override
            public boolean isMultiLine() { return false; }
            @Override
            public String isValid(String content) {
                if (Fusion.isEmpty(content)) {
                    return "输入内容不能为空";
                } else if (content.length() < 6) {
                    return "密码至少6个字符";
                }
                return null;
            }
        }, (s) -> verifyAccountPassword(systemAccount, accounts, s));
    }

    @Override
    public void fillListView(List<BaseItem2> comlist) {
        comlist.add(new CommandItem(0, "云同步"));
        comlist.add(new CommandItem(8, "时钟联动", DatabaseManager.getInstance().isCountdownSettlementEnabled() ? "开启" : "关闭"));
        int syncStopMode = DatabaseManager.getInstance().getSyncStopCountdownSettlementMode();
        // Mode 1 shows off, 2 shows ask, and any other value, including 0, shows on. These are the
        // ids that the mode sub-list in case 9 writes.
        String stopMode = syncStopMode == 1 ? "关闭" : (syncStopMode == 2 ? "询问" : "开启");
        comlist.add(new CommandItem(9, "手动结束倒计时仍然记录：设置手动结束关联结算项目的倒计时，是否生成待结算项目。", stopMode));
        comlist.add(new CommandItem(1, "分类管理"));
        comlist.add(new CommandItem(2, "对象管理"));
        comlist.add(new CommandItem(3, "偏好记忆设置"));
        comlist.add(new CommandItem(5, "账单折叠", DatabaseManager.getInstance().isBillFoldingEnabled() ? "开启" : "关闭"));
        comlist.add(new CommandItem(6, "列表排序方式", DatabaseManager.getInstance().getDateOrderType().getDesc()));
        comlist.add(new CommandItem(4, "密码保护"));
    }

    @Override
    public String getPromptText() {
        return "设置界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem commandItem) {
        switch (commandItem.cmdStrId) {
            case 0:
                // Sync
                enterSyncFragment();
                break;
            case 1:
                // Category
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> comlist) {
                        comlist.add(new CommandItem(0, "支出分类"));
                        comlist.add(new CommandItem(1, "收入分类"));
                        comlist.add(new CommandItem(2, "结算分类"));
                    }
                    @Override
                    public String getPromptText() {
                        return "收支分类界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem commandItem) {
                        switch (commandItem.cmdStrId) {
                            case 0:
                            case 1: {
                                // Ids 0 and 1 share one fragment class, and only the isRevenue
                                // flag tells them apart: expense for 0, income for 1.
                                boolean isRevenue = commandItem.cmdStrId == 1;
                                mActivity.enter(new RevenueCategoryFragment(mActivity, isRevenue));
                                break;
                            }
                            case 2: {
                                mActivity.enter(new SettlementCateListFragment(mActivity));
                                break;
                            }
                        }
                    }
                });
                break;
            case 2:
                // Target
                mActivity.enter(new TargetListFragment(mActivity));
                break;
            case 3: {
                // open memory option fragment.
                openPreferenceSettings();
                break;
            }
            case 4: {
                // open security setting fragment.
                openPasswordSettings();
                break;
            }
            case 5: {
                // Run Record List Fold
                boolean fold = DatabaseManager.getInstance().toggleBillFolding();
                Fusion.syncForceTTS(fold ? "已开启" : "已关闭");
                refreshFragment();
                break;
            }
            case 6: {
                // Toggle Date Order Type
                Fusion.syncForceTTS("切换为" + DatabaseManager.getInstance().toggleDateOrderType().getDesc());
                refreshFragment();
                break;
            }
            case 8: {
                // Countdown Settlement
                boolean enable = DatabaseManager.getInstance().toggleCountdownSettlement();
                Fusion.syncTTS(enable ? "已开启" : "已关闭");
                refreshFragment();
                if (enable) {
                    // Only when enabling, default countdown categories are created in the
                    // background. The callback's Boolean says whether any were generated, and only
                    // then does a dialog offer to open the settlement category list.
                    DatabaseManager.getInstance().ensureDefaultCountdownCatesAsync((o) -> {
                        boolean generated = (boolean) o;
                        if (generated) {
                            ConfirmDialog.open(mActivity, "已为您在分类管理/结算分类下生成了30分钟、60分钟、90分钟、120分钟的倒计时项目，并为您开启了对应关联计时记录。当您使用时钟完成对应倒计时后，将自动为您生成待结算记录。您可以为上述项目设置金额，自动记录更方便哦。", "去设置", (result) -> {
                                if (result) {
                                    mActivity.enter(new SettlementCateListFragment(mActivity));
                                }
                            });
                        }
                    });
                }
                break;
            }
            case 9: {
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> comlist) {
                        comlist.add(new CommandItem(0, "开启"));
                        comlist.add(new CommandItem(1, "关闭"));
                        comlist.add(new CommandItem(2, "询问"));
                    }
                    @Override
                    public String getPromptText() {
                        return "手动结束计时结算是否记录界面";
                    }
                    @Override
                    public void onCmdItemClicked(CommandItem item) {
                        // The item id is stored directly as the mode value: 0 on, 1 off, 2 ask,
                        // matching the label built in fillListView.
                        DatabaseManager.getInstance().setSyncStopCountdownSettlementMode(item.cmdStrId);
                        Fusion.syncForceTTS("设置成功");
                        mActivity.back();
                    }
                });
                break;
            }
        }
    }
}
