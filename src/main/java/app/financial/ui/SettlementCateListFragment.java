/*
 * Lists settlement categories loaded lazily from the database, in either management or selection
 * mode depending on whether a handler was given. Item ids are list positions, not entity ids, so
 * every lookup indexes the shared categories list. A click either passes the category to the
 * handler and goes back, or opens it in an editor. A right fling on a category opens an operations
 * menu with edit and delete. Delete goes through a confirm dialog, then an async database delete,
 * and only then is the category removed from the shared list.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SettlementCateListFragment extends CommonListFragment {

    /**
     * Null until the query returns. The add callback and the operations menu change this same list
     * in place.
     */
    private List<SettlementCateEntity> categories;

    public SettlementCateListFragment(CommonListActivity fragmentActivity) {
        // Without a handler, getPromptText and onCmdItemClicked use management behaviour.
        this(fragmentActivity, null);
    }

    public SettlementCateListFragment(CommonListActivity fragmentActivity, RefreshRequestHandler handler) {
        super(fragmentActivity, handler);
    }

    private void showCategoryMenu(List<SettlementCateEntity> categories, SettlementCateEntity category) {
        mActivity.enter(new CommonListFragment(mActivity) {

            private void removeCategory(List<SettlementCateEntity> categories, SettlementCateEntity category) {
                // Runs only from the delete callback, after the database delete has finished. It
                // announces success before updating the list.
                Fusion.syncForceTTS("删除成功");
                categories.remove(category);
                // Leaves the operations menu and returns to the category list.
                mActivity.back();
            }

            private void confirmDelete(SettlementCateEntity category, List<SettlementCateEntity> categories, boolean confirm) {
                if (confirm) {
                    // Declining does nothing. The local list changes only once the database
                    // callback fires.
                    DatabaseManager.getInstance().deleteSettlementCateAsync(category, () -> removeCategory(categories, category));
                }
            }

            // The edit result is not used; this only closes the operations menu after editing.
            private void onEditDone(Object o) {
                mActivity.back();
            }

            @Override
            public void fillListView(List<BaseItem2> listItems) {
                // Ids 0 and 1 are the cases handled in onCmdItemClicked below.
                listItems.add(new CommandItem(0, "修改"));
                listItems.add(new CommandItem(1, "删除"));
            }

            @Override
            public String getPromptText() {
                return "项目操作界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                switch (item.cmdStrId) {
                    case 0:
                        mActivity.enter(new ProjectEditFragment(mActivity, category, this::onEditDone));
                        break;
                    case 1:
                        ConfirmDialog.open(mActivity, "删除项目将同时删除所有相关的结算，确定要删除吗？", (confirm) -> confirmDelete(category, categories, confirm));
                        break;
                }
            }
        });
    }

    private void setCategories(List<SettlementCateEntity> categories) {
        this.categories = categories;
        refreshFragment();
    }

    /**
     * Does nothing; serves as the edit callback when a category is opened from a plain click in
     * management mode.
     */
    private static void ignoreResult(Object result) {

    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        if (categories == null) {
            DatabaseManager.getInstance().querySettlementCatesAsync(this::setCategories);
        } else {
            // The id is the position i, so ids line up with categories only for the list as it was
            // when the items were built.
            for (int i = 0; i < categories.size(); i++) {
                SettlementCateEntity category = categories.get(i);
                // For example, money 12.5 prints as 12.50, and countdownMinutes 30 picks the
                // linked-countdown label, while 0 or less picks the unlinked one.
                listItems.add(new CommandItem(i, String.format("%s，%.2f元，%s",
                        category.name,
                        category.money,
                        category.countdownMinutes > 0 ? "已关联倒计时" : "未关联倒计时")));
            }

            listItems.add(new CommandItem(-1, "添加项目"));
        }
    }

    @Override
    public String getPromptText() {
        return handler == null ? "项目管理界面" : "项目选择界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        if (item.cmdStrId == -1) {
            // The new category from the editor is appended to the shared list.
            mActivity.enter(new ProjectEditFragment(mActivity, (result) -> categories.add((SettlementCateEntity) result)));
        } else {
            SettlementCateEntity category = categories.get(item.cmdStrId);

            // Selection mode passes the category up and closes; management mode opens it for
            // editing.
            if (handler != null) {
                handler.onRefreshRequest(category);
                mActivity.back();
            } else {
                mActivity.enter(new ProjectEditFragment(mActivity, category, SettlementCateListFragment::ignoreResult));
            }
        }
    }

    @Override
    public void onRightFling() {
        BaseItem2 list_item = mActivity.mListView.getSelectedListItem();

        if (list_item instanceof CommandItem) {
            CommandItem item = (CommandItem) list_item;

            switch (item.cmdStrId) {
                // A fling on the add entry behaves the same as clicking it.
                case -1:
                    onCmdItemClicked(item);
                    break;
                default:
                    // Any other id is a position in categories, which is used to open the
                    // operations menu.
                    SettlementCateEntity category = categories.get(item.cmdStrId);
                    showCategoryMenu(categories, category);
                    break;
            }
        } else if (handler != null) {
            handler.onRefreshRequest(null);
            mActivity.back();
        }
    }
}
