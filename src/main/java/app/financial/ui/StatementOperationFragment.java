/*
 * Shows the actions available for one income or expense record and carries them out: edit, refund
 * and delete. Edit and refund are offered only for a general income or expense that is not already
 * a refund, while delete is always offered. Deleting passes the record to the
 * RefreshRequestHandler given at construction before leaving; edit and refund only go back.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Page for operating a specified flow statement.
 *
 */
public class StatementOperationFragment extends CommonListFragment {
    private final RevenueExpenditureInfo info;

    public StatementOperationFragment(CommonListActivity activity, RevenueExpenditureInfo info, RefreshRequestHandler handler) {
        super(activity, handler);
        this.info = info;
    }

    @Override
    public void fillListView(List<BaseItem2> comlist) {
        RevenueExpenditureEntity re = info.revenueExpenditureEntity;
        StatementType st = re.type;
        // Refund records and all other statement types get only the delete action.
        if (!re.refund && (st == StatementType.GeneralRevenue || st == StatementType.GeneralExpenditure)) {
            comlist.add(new CommandItem(0, "修改"));
            comlist.add(new CommandItem(1, "退款"));
        }
        comlist.add(new CommandItem(2, "删除"));
    }

    @Override
    public String getPromptText() {
        return "流水操作界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem commandItem) {
        int itemStrRes = commandItem.cmdStrId;
        switch (itemStrRes) {
            case 0:
                // Modify
                mActivity.enter(new FlowEditFragment(mActivity, info, this::onEditDone));
                break;
            case 1:
                // Refund
                ConfirmDialog.open(mActivity, "确定要退款吗？", this::confirmRefund);
                break;
            case 2:
                // Delete
                ConfirmDialog.open(mActivity, "确定要删除该流水吗？", this::confirmDelete);
                break;
        }
    }

    private void onEditDone(Object param) {
        mActivity.back();
    }

    private void confirmRefund(boolean result) {
        if (result) {
            // The record is passed to the async update. Once it completes, success is announced
            // and the page closes, without notifying the handler.
            DatabaseManager.getInstance().updateRevenueExpenditureAsync(info, (o) -> {
                Fusion.syncForceTTS("退款成功");
                mActivity.back();
            });
        }
    }

    private void confirmDelete(boolean result) {
        if (result) {
            // The record is reverted asynchronously, and onDeleteDone runs when that finishes.
            DatabaseManager.getInstance().revertRevenueExpenditureAsync(info, (o)-> onDeleteDone(o));
        }
    }

    private void onDeleteDone(Object param) {
        Fusion.syncForceTTS("删除成功");
        // Unlike refund, delete gives the caller's handler the removed record before closing.
        handler.onRefreshRequest(info);
        mActivity.back();
    }
}
