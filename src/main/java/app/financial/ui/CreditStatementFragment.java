/*
 * Lists an account's credit statements, one row per statement, and opens the revenue and
 * expenditure entries behind a chosen one. fillListView subscribes, through loadStatements, to a
 * LiveData of monthly statements keyed by the account id, its paymentDate and the current date
 * order mode. Each non-empty delivery is stored and followed by scheduleRefresh, and fillListView
 * turns the stored list into CreditStatementListItem rows. A click opens FoldingStatFragment for
 * the statement's date range, whose callback queries the matching entries for this account and
 * shows them in CashFlowFragment. An empty statement list closes the screen.
 */
package app.financial.ui;

import androidx.lifecycle.LiveData;

import com.elvator.common.BaseItem2;
import com.elvator.financial.MainActivity;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.CreditStatementEntity;
import com.elvator.financial.db.CreditStatementListItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class CreditStatementFragment extends AutoRefreshFragment {
    private final AccountEntity account;
    private List<CreditStatementEntity> statements;
    private LiveData<List<CreditStatementEntity>> statementsLiveData;
    /**
     * Ordinal of the date order type the current subscription was built with; -1 matches no
     * ordinal, so the first loadStatements call always subscribes.
     */
    private int lastQueryMode = -1;

    public CreditStatementFragment(CommonListActivity activity, AccountEntity account) {
        super(activity);
        this.account = account;
    }

    private void queryStatementsForItem(CreditStatementListItem item, Object ui) {
        DatabaseManager.getInstance().queryFilteredRevenueExpendituresAsync(item.getStartDate().getTime(), item.getEndDate().getTime(), null, null, this.account.id, null, null, null, null, false, (revenueExpenditures) -> {
            this.showStatements(revenueExpenditures);
        });
    }

    private void onStatementsLoaded(List<CreditStatementEntity> statements) {
        this.statements = statements;
        if (Fusion.isEmpty(statements)) {
            // With no statements the screen closes after 100 ms, through backIfCurrent, so nothing
            // is popped if another fragment has been entered in the meantime.
            DatabaseManager.getInstance().handler.postDelayed(() -> {
                this.backIfCurrent();
            }, 100L);
        } else {
            this.scheduleRefresh();
        }

    }

    private void backIfCurrent() {
        if (this.mActivity.getCurrentFragment() == this) {
            this.mActivity.back();
        }

    }

    private void loadStatements() {
        int mode = DatabaseManager.getInstance().getDateOrderType().ordinal();
        // Re-subscribing only when the mode changes keeps repeated fillListView calls from
        // stacking observers; observers owned by the activity on the old LiveData are detached
        // first so a query with a stale ordering stops delivering.
        if (this.lastQueryMode != mode) {
            MainActivity activity = (MainActivity)this.mActivity;
            if (this.statementsLiveData != null) {
                this.statementsLiveData.removeObservers(activity);
            }

            this.lastQueryMode = mode;
            this.statementsLiveData = DatabaseManager.getInstance().revenueExpenditureDao.getMonthlyStatements(this.account.id, this.account.paymentDate, mode);
            this.observe(this.statementsLiveData, (statements) -> {
                this.onStatementsLoaded(statements);
            });
        }

    }

    private void showStatements(List revenueExpenditures) {
        if (Fusion.isEmpty(revenueExpenditures)) {
            Fusion.syncTTS("没有相关流水");
        } else {
            this.mActivity.enter(new CashFlowFragment(this.mActivity, revenueExpenditures));
        }

    }

    public void fillListView(List<BaseItem2> items) {
        this.loadStatements();
        // Before the first delivery statements is null and no rows are added.
        if (!Fusion.isEmpty(this.statements)) {
            for(int i = 0; i < this.statements.size(); ++i) {
                CreditStatementEntity statement = this.statements.get(i);
                items.add(new CreditStatementListItem(statement, this.account.paymentDate));
            }

        }
    }

    public String getPromptText() {
        return "信用账单界面";
    }

    public void onDataItemClicked(BaseItem2 dataItem) {
        CreditStatementListItem item = (CreditStatementListItem)dataItem;
        FoldingStatFragment.openStatistics(this.mActivity, item.getStartDate().getTime(), item.getEndDate().getTime(), null, null, this.account.id, null, null, null, null, (ui) -> {
            this.queryStatementsForItem(item, ui);
        });
    }
}
