/*
 * Shows an account and asset overview list and routes its items to sub-screens. The constructor
 * subscribes to database observables for asset, credit, borrow and settlement figures and for the
 * account list. Each callback stores its value, with null as zero, and asks for a refresh, so
 * fillListView rebuilds the rows from whatever fields are current. Credit accounts inside their
 * repayment window get bill balances loaded asynchronously into a map that the rendering reads.
 * Fixed commands use negative item ids, and account rows use their index in the accounts list,
 * which onCmdItemClicked and onRightFling use to open the type picker, help pages read from a
 * zipped asset, or an edit/delete menu.
 */
package app.financial.ui;

import android.text.TextUtils;
import android.util.SparseArray;

import app.reminder.RepaymentReminder;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.DeviceInfo2;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.financial.MainActivity;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.AccountType;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetOverviewFragment extends MainFragment {

    /**
     * Bill balances keyed by account id, only for credit accounts in today's repayment window.
     * loadAccounts clears it on each reload and queryCreditBillsAsync fills it; a missing entry
     * makes fillListView fall back to the plain balance row.
     */
    private final SparseArray<Float> balanceByAccountId = new SparseArray<>();
    /**
     * Latest list from the account observer, null until the first emission. Each account row's
     * item id is its index here, so clicks only resolve correctly against the same list that was
     * rendered.
     */
    private List<AccountEntity> accounts;
    /**
     * Observed sums, stored as zero when the source emits null and combined only in the summary
     * row.
     */
    private float assetTotal, creditTotal, borrowedTotal, lentTotal, debtTotal, receivableTotal;
    private int pendingCount;

    /**
     * Every observer is bound to the activity's lifecycle and every callback ends in
     * scheduleRefresh, so the list is redrawn whenever any source emits, in whatever order they
     * arrive.
     */
    public AssetOverviewFragment(MainActivity aMainActivity) {
        super(aMainActivity);

        DatabaseManager.getInstance().accountDao.getAssetTotal().observe(aMainActivity, this::updateAssetTotal);
        DatabaseManager.getInstance().accountDao.getDebtTotal().observe(aMainActivity, this::updateCreditTotal);
        DatabaseManager.getInstance().accountDao.getAll().observe(aMainActivity, this::loadAccounts);
        DatabaseManager.getInstance().borrowDao.observeUnclosedMoneySum(true).observe(aMainActivity, this::updateBorrowedTotal);
        DatabaseManager.getInstance().borrowDao.observeUnclosedMoneySum(false).observe(aMainActivity, this::updateLentTotal);
        DatabaseManager.getInstance().borrowDao.observeUnclosedRepaymentSum(true).observe(aMainActivity, this::updateDebtTotal);
        DatabaseManager.getInstance().borrowDao.observeUnclosedRepaymentSum(false).observe(aMainActivity, this::updateReceivableTotal);
        // monthStart and monthEnd are evaluated once here, so the counted range stays the month in
        // which the fragment was built.
        DatabaseManager.getInstance().settlementDao.countInRange(DateFormatter.monthStart(), DateFormatter.monthEnd()).observe(aMainActivity, this::updatePendingCount);
    }

    /**
     * Called with true from the -5 item and false from the -6 item.
     */
    private void enterRecordList(boolean borrowed) {
        mActivity.enter(new BorrowListFragment(mActivity, borrowed));
    }

    private void updateAssetTotal(Float aAssetTotal) {
        this.assetTotal = aAssetTotal == null ? 0 : aAssetTotal;
        scheduleRefresh();
    }

    private void updateCreditTotal(Float aCreditTotal) {
        this.creditTotal = aCreditTotal == null ? 0 : aCreditTotal;
        scheduleRefresh();
    }

    /**
     * Runs after the async bill query has written into balanceByAccountId; the argument is ignored
     * because only the redraw matters.
     */
    private void onBalanceChanged(Object aObject) {
        scheduleRefresh();
    }

    /**
     * Replaces the list and drops old balances first, so balances of removed or changed accounts
     * never linger.
     */
    private void loadAccounts(List<AccountEntity> entities) {
        accounts = entities;
        balanceByAccountId.clear();

        if (!Fusion.isEmpty(accounts)) {
            // Today's day of month is computed once and used for the window test of every account.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            List<AccountEntity> creditAccounts = new ArrayList<>();

            for (int i = 0; i < accounts.size(); i++) {
                AccountEntity entity = accounts.get(i);
                // The window is inclusive on both ends by day of month. For example, paymentDate
                // 10 and repaymentDate 20 match days 10 through 20; with repaymentDate 5 it runs
                // from the 10th into the 5th of the next month.
                if (entity.accountType == AccountType.Credit && entity.inRepaymentWindow(day)) {
                    creditAccounts.add(entity);
                }
            }

            // When some credit account needs a bill balance, the refresh is left to the query
            // callback so rows are drawn with balances; with no such account, or no accounts, the
            // refresh happens immediately.
            if (!creditAccounts.isEmpty()) {
                DatabaseManager.getInstance().queryCreditBillsAsync(creditAccounts, balanceByAccountId, this::onBalanceChanged);
                return;
            }
        }

        scheduleRefresh();
    }

    private void updateBorrowedTotal(Float aBorrowedTotal) {
        this.borrowedTotal = aBorrowedTotal == null ? 0 : aBorrowedTotal;
        scheduleRefresh();
    }

    private void updateLentTotal(Float aLentTotal) {
        this.lentTotal = aLentTotal == null ? 0 : aLentTotal;
        scheduleRefresh();
    }

    private void updateDebtTotal(Float aDebtTotal) {
        this.debtTotal = aDebtTotal == null ? 0 : aDebtTotal;
        scheduleRefresh();
    }

    private void updateReceivableTotal(Float aReceivableTotal) {
        this.receivableTotal = aReceivableTotal == null ? 0 : aReceivableTotal;
        scheduleRefresh();
    }

    private void updatePendingCount(Integer aPendingCount) {
        this.pendingCount = aPendingCount == null ? 0 : aPendingCount;
        scheduleRefresh();
    }

    @Override
    protected String getTitle() {
        return "我的";
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        super.fillListView(itemList);

        // The three figures are assetTotal + receivableTotal - debtTotal, assetTotal +
        // creditTotal, and creditTotal - debtTotal. For example, assetTotal 1000, receivableTotal
        // 200, debtTotal 50 and creditTotal -300 give 1150.00, 700.00 and -350.00.
        itemList.add(new CommandItem(-2, String.format("总资产: %.2f元, 净资产: %.2f元, 总负债: %.2f元", assetTotal + receivableTotal - debtTotal, assetTotal + creditTotal, creditTotal - debtTotal)));
        itemList.add(new CommandItem(-1, "添加资产", "用于添加资产信息，例如微信、支付宝、银行卡等信息"));
        itemList.add(new CommandItem(-5, String.format("总借入: %.2f元", borrowedTotal), HelpInfoPrefs.getInstance().helpTextOrNull("用于统计和管理您的借款信息。可以点此查看所有您的借入账单，也可以在这里删除、增加、修改账单，以及追加债务、结束债务等；")));
        itemList.add(new CommandItem(-6, String.format("总借出: %.2f元", lentTotal), HelpInfoPrefs.getInstance().helpTextOrNull("用于统计和管理您向他人的借款信息。可以点此查看所有您的借出账单，也可以在这里删除、增加、修改账单，以及追加债务、结束债务等；")));

        if (accounts != null) {
            // The calendar is read once, so the day, month and month length below all describe the
            // same moment.
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            for (int i = 0; i < accounts.size(); i++) {
                AccountEntity entity = accounts.get(i);

                if (entity.accountType == AccountType.Credit) {
                    if (entity.inRepaymentWindow(day)) {
                        // Absent until the async query fills it. Until then, or when the balance
                        // is zero or positive, the row falls through to the plain credit line
                        // below.
                        Float balance = balanceByAccountId.get(entity.id);

                        if (balance != null && balance < 0) {
                            // A repayment day before today is in the next month.
                            int daysLeft = entity.repaymentDate - day;
                            // Calendar.MONTH is zero-based, so adding one gives 1 to 12.
                            int dueMonth = calendar.get(Calendar.MONTH) + 1;
                            if (daysLeft < 0) {
                                // Uses the current month's length. For example, on 25 December
                                // with repaymentDate 5, daysLeft is 5 - 25 = -20, plus 31 gives
                                // 11, and dueMonth becomes 12 % 12 + 1 = 1.
                                daysLeft += calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                dueMonth = dueMonth % 12 + 1;
                            }
                            // daysLeft is never negative here, so this branch only runs when
                            // today is the last repayment day.
                            if (daysLeft <= 0) {
                                // The owed amount is shown with Math.abs, so a bill balance of
                                // -420.5 is printed as 420.50.
                                itemList.add(new CommandItem(i, String.format("%s: %d月%d日待还%.2f元，已到最后还款日", entity.accountName, dueMonth, entity.repaymentDate, Math.abs(balance))) {
                                    @Override
                                    protected String getSpeakString() {
                                        // Appends a gesture hint, the delete key when a hardware
                                        // keyboard is present and a right swipe otherwise, after
                                        // passing it through HelpInfoPrefs so the help setting
                                        // decides whether it is added.
                                        return super.getSpeakString() + HelpInfoPrefs.getInstance().textIfHelpEnabled(DeviceInfo2.hasPhysicalKeyboard() ? "。按删除键弹出菜单；" : "。右滑弹出操作菜单；");
                                    }
                                });

                                // Skips the generic credit row, so each account produces exactly
                                // one row.
                                continue;
                            }

                            itemList.add(new CommandItem(i, String.format("%s: %d月%d日待还%.2f元，距离最后还款日还有%d天", entity.accountName, dueMonth, entity.repaymentDate, Math.abs(balance), daysLeft)) {
                                @Override
                                protected String getSpeakString() {
                                    return super.getSpeakString() + HelpInfoPrefs.getInstance().textIfHelpEnabled(DeviceInfo2.hasPhysicalKeyboard() ? "。按删除键弹出菜单；" : "。右滑弹出操作菜单；");
                                }
                            });

                            continue;
                        }
                    }

                    // The label depends on the sign of money: positive shows as balance, and zero
                    // or negative shows as total owed with the raw signed value.
                    itemList.add(new CommandItem(i, String.format("%s: %s%.2f元", entity.accountName, entity.money > 0 ? "余额" : "总欠款", entity.money)) {
                        @Override
                        protected String getSpeakString() {
                            return super.getSpeakString() + HelpInfoPrefs.getInstance().textIfHelpEnabled(DeviceInfo2.hasPhysicalKeyboard() ? "。按删除键弹出菜单；" : "。右滑弹出操作菜单；");
                        }
                    });
                } else {
                    // Non-credit rows carry a note only when the account is excluded from asset
                    // totals; otherwise there is no subtitle.
                    itemList.add(new CommandItem(i, String.format("%s: %.2f元", entity.accountName, entity.money), entity.assets ? null : "未计入总资产") {
                        @Override
                        protected String getSpeakString() {
                            return super.getSpeakString() + HelpInfoPrefs.getInstance().textIfHelpEnabled(DeviceInfo2.hasPhysicalKeyboard() ? "。按删除键弹出菜单；" : "。右滑弹出操作菜单；");
                        }
                    });
                }
            }
        }

        // Fixed commands come after the account rows, and each uses its own negative id handled in
        // onCmdItemClicked.
        itemList.add(new CommandItem(-9, "流水回收站"));
        itemList.add(new CommandItem(-7, "设置"));
        itemList.add(new CommandItem(-11, "帮助"));
        itemList.add(new CommandItem(-10, "用户协议"));
    }

    @Override
    public void onCmdItemClicked(CommandItem anItem) {
        // Negative ids select fixed commands, and anything else falls to default, where it is
        // treated as an account index.
        switch (anItem.cmdStrId) {
            case -1:
                mActivity.enter(new CommonListFragment(mActivity) {
                    private AccountType[] accountTypes = AccountType.values();

                    @Override
                    public void fillListView(List<BaseItem2> itemList) {
                        // The loop starts at index 1, so the first AccountType constant is never
                        // offered. The item id is the array index, so the click maps straight back
                        // to the chosen type.
                        for (int i = 1; i < accountTypes.length; i++) {
                            AccountType accountType = accountTypes[i];
                            itemList.add(new CommandItem(i, accountType.getName(), HelpInfoPrefs.getInstance().helpTextOrNull(accountType.getDesc())));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "账户类型选择界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem anItem) {
                        AccountType accountType = accountTypes[anItem.cmdStrId];
                        mActivity.enter(new AccountEditFragment(mActivity, accountType));
                    }
                });
                break;
            case -5:
                enterRecordList(true);
                break;
            case -6:
                enterRecordList(false);
                break;
            case -7:
                mActivity.enter(new SettingsFragment(mActivity));
                break;
            case -9:
                mActivity.enter(new QueryConditionFragment(mActivity, true));
                break;
            case -10:
                // Shows the fixed agreement text in the content viewer; no acceptance state is
                // recorded here.
                ContentDetailEditor.startWithContent(mActivity, "用户协议：\n" +
                        "1、记账本，用于协助记录和统计您的收支、资产、借贷、结算的动态与变化；\n" +
                        "2、您在记账本的所有信息，包括收支、资产、借贷、结算等内容，" +
                        "都为您自行填入或根据您的记录及设置自动生成。记账本应用，" +
                        "以及应用开发者并不直接干预您的资产，不会直接获取您的财务信息和状况；\n" +
                        "3、记账本只是一个辅助记帐工具，协助您进行个人账务的管理，" +
                        "但并不对您的实际财务负责，您在使用记账本过程中发生的一切财务损失，" +
                        "记账本及应用开发者不承担任何责任；\n" +
                        "4、您在使用记账本之前，请务必认真阅读应用的帮助文档，" +
                        "尤其应完全理解应用提供的统计规则，以避免因为使用不当所导致实际财务信息和记账本中显示的财务信息不符而给您带来的困扰；\n" +
                        "5、由于记账本功能相对比较复杂，您在使用记账本过程中如发现计算规则、统计规则等存在逻辑错误，请及时与我们反馈，我们会尽快验证并作出调整；\n\n" +
                        "开始使用记账本的功能，即表示你同意该协议！", "");
                break;
            case -11:
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> itemList) {
                        // Id 0 is the help toggle, and its subtitle reflects the current setting
                        // each time the list is filled.
                        itemList.add(new CommandItem(0, "帮助提示", HelpInfoPrefs.getInstance().isHelpEnabled() ? "开启" : "关闭"));

                        try {
                            // Every zip entry becomes a row with id 1 and its name without .txt.
                            // The click handler rebuilds the entry name from that text to find the
                            // page again.
                            ZipInputStream zin = new ZipInputStream(mActivity.getAssets().open("financialhelps"));

                            for (ZipEntry zipEntry = zin.getNextEntry(); zipEntry != null; zipEntry = zin.getNextEntry()) {
                                itemList.add(new CommandItem(1, zipEntry.getName().replace(".txt", "")));
                                // Closing each entry moves the stream past its data before the
                                // next getNextEntry.
                                zin.closeEntry();
                            }
                            zin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "帮助界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem anItem) {
                        switch (anItem.cmdStrId) {
                            case 0:
                                boolean enabled = HelpInfoPrefs.getInstance().isHelpEnabled();
                                // Writes the negation of the value just read, then speaks the new
                                // state and refreshes so the toggle subtitle updates.
                                HelpInfoPrefs.getInstance().setHelpEnabled(!enabled);
                                Fusion.syncForceTTS(!enabled ? "已开启" : "已关闭");
                                refreshFragment();
                                break;
                            case 1:
                                try {
                                    // Opens a fresh stream because the one used for listing was
                                    // closed, and scans from the first entry.
                                    ZipInputStream zin = new ZipInputStream(mActivity.getAssets().open("financialhelps"));

                                    // Skip to the entry named after the item; without a match the content shown is empty
                                    for (ZipEntry zipEntry = zin.getNextEntry(); zipEntry != null && !TextUtils.equals(zipEntry.getName(), anItem.cmdStr + ".txt"); zipEntry = zin.getNextEntry()) {
                                        zin.closeEntry();
                                    }

                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                    try {
                                        byte[] buffer = new byte[512];
                                        int length;
                                        // read returns -1 at the end of the current entry, so only
                                        // the matched entry's bytes are copied, in chunks of up to
                                        // 512 bytes.
                                        while ((length = zin.read(buffer)) > 0) {
                                            outputStream.write(buffer, 0, length);
                                        }
                                        // The bytes are decoded with the platform default charset.
                                        ContentDetailEditor.startWithContent(mActivity, outputStream.toString(), "");
                                    } finally {
                                        outputStream.close();
                                    }

                                    zin.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                });
                break;
            default:
                // Non-negative ids are indexes into accounts as rendered by fillListView, so this
                // relies on the list not having changed since then.
                if (anItem.cmdStrId >= 0) {
                    AccountEntity entity = accounts.get(anItem.cmdStrId);
                    mActivity.enter(new AccountDetailPage(mActivity, entity));
                }
                break;
        }
    }

    @Override
    public void onRightFling() {
        // Uses the list's selected item, not a touched position, to decide which account the menu
        // is for.
        BaseItem2 item = mActivity.getListView().getSelectedListItem();
        if (item instanceof CommandItem) {
            final int position = ((CommandItem) item).cmdStrId;
            // Fixed command rows have negative ids and get no menu.
            if (position >= 0) {
                AccountEntity account = accounts.get(position);
                mActivity.enter(new CommonListFragment(mActivity) {
                    private void deleteAccount(AccountEntity account) {
                        // The reminder is removed only when one was set, using the id stored on
                        // the account.
                        if (account.repaymentRemind) {
                            RepaymentReminder.getInstance().removeReminder(account.repaymentRemindId);
                        }
                        // This only drops the entry from the in-memory list; the database rows
                        // were removed by deleteAccountAsync before this callback runs.
                        accounts.remove(account);
                        Fusion.syncForceTTS("删除成功");
                        // Returns from the action menu after the announcement.
                        mActivity.back();
                    }

                    private void confirmDelete(AccountEntity account, boolean confirmed) {
                        // A cancelled dialog does nothing, and the account stays untouched.
                        if (confirmed) {
                            //删除关联流水、借贷
                            DatabaseManager.getInstance().deleteAccountAsync(account, () -> deleteAccount(account));
                        }
                    }

                    @Override
                    public void fillListView(List<BaseItem2> itemList) {
                        itemList.add(new CommandItem(0, "编辑"));
                        itemList.add(new CommandItem(1, "删除"));
                    }

                    @Override
                    public String getPromptText() {
                        return "账户操作界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem anItem) {
                        switch (anItem.cmdStrId) {
                            case 0:
                                mActivity.enter(new AccountEditFragment(mActivity, account));
                                break;
                            case 1:
                                // Deletion happens only through this confirmation, which warns
                                // that related loans and records are removed with the account.
                                ConfirmDialog.open(mActivity, "账户、相关借贷及相关流水将被同时删除，确定要删除该账户吗？", (ok) -> confirmDelete(account, ok));
                                break;
                        }
                    }
                });
            }
        }
    }
}
