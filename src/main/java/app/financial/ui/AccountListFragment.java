/*
 * Shows the accounts loaded from the database as a list and lets the user pick one or add a new
 * one. Accounts are loaded lazily. The first fill finds the list null and starts an async query,
 * and its callback stores the result and refreshes the fragment. Picking an account hands it to
 * the optional handler and goes back. The id -1 entry opens a nested account-type picker, and that
 * opens an edit fragment whose result is appended to this fragment's accounts list.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.AccountType;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class AccountListFragment extends CommonListFragment {

    /**
     * Stays null until the async query returns. Null is what makes fillListView start loading.
     */
    private List<AccountEntity> accounts;

    public AccountListFragment(CommonListActivity fragmentActivity, RefreshRequestHandler handler) {
        super(fragmentActivity, handler);
    }

    private void setAccounts(List<AccountEntity> accounts) {
        this.accounts = accounts;
        // The refresh is requested only after the field is set, so the next fill sees the loaded
        // list.
        refreshFragment();
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        if (accounts == null) {
            // Nothing is added while loading, so the list stays empty until setAccounts runs.
            DatabaseManager.getInstance().queryAccountsAsync(this::setAccounts);
        } else {
            for (AccountEntity account : accounts) {
                listItems.add(new CommandItem(account.id, account.accountName, account.remark));
            }

            // Id -1 marks the add entry, and onCmdItemClicked checks for it.
            listItems.add(new CommandItem(-1, "添加账户"));
        }
    }

    @Override
    public String getPromptText() {
        return handler == null ? "账户管理界面" : "账户选择界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Items are matched by account id. If no account matches, nothing happens.
        if (item.cmdStrId != -1) {
            for (AccountEntity account : accounts) {
                if (item.cmdStrId == account.id) {
                    if (handler != null) {
                        handler.onRefreshRequest(account);
                    }
                    // Goes back whether or not a handler received the account.
                    mActivity.back();
                    return;
                }
            }
        } else {
            mActivity.enter(new CommonListFragment(mActivity) {

                private AccountType[] accountTypes = AccountType.values();

                private void addAccount(Object account) {
                    // accounts is non-null here because the add entry is listed only after
                    // loading.
                    AccountListFragment.this.accounts.add((AccountEntity) account);
                }

                @Override
                public void fillListView(List<BaseItem2> listItems) {
                    // The first account type is not offered here.
                    for (int i = 1; i < accountTypes.length; i++) {
                        AccountType type = accountTypes[i];
                        // Each item id is its index in accountTypes, so onCmdItemClicked can index
                        // back directly.
                        listItems.add(new CommandItem(i, type.getName()));
                    }
                }

                @Override
                public String getPromptText() {
                    return "账户类型选择界面";
                }

                @Override
                public void onCmdItemClicked(CommandItem item) {
                    // For example, item id 2 selects accountTypes[2].
                    AccountType accountType = accountTypes[item.cmdStrId];
                    mActivity.enter(new AccountEditFragment(mActivity, accountType, this::addAccount));
                }
            });
        }
    }
}
