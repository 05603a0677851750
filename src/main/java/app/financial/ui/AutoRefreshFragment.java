package app.financial.ui;

import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

/**
 * Base for lists that redraw when their data changes.
 */
public abstract class AutoRefreshFragment extends CommonListFragment {
    private final Runnable refreshTask = this::doRefresh;

    public AutoRefreshFragment(CommonListActivity activity) {
        super(activity);
    }

    private void doRefresh() {
        refreshFragment();
    }

    // Coalesces bursts of refresh requests while this fragment is on screen
    protected void scheduleRefresh() {
        if (mActivity.getCurrentFragment() == this) {
            // Removing the pending task first means requests within 100 ms yield one refresh, 100
            // ms after the last. Requests made while another fragment is current are dropped.
            DatabaseManager.getInstance().handler.removeCallbacks(refreshTask);
            DatabaseManager.getInstance().handler.postDelayed(refreshTask, 100);
        }
    }
}
