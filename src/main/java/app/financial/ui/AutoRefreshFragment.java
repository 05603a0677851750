package app.financial.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.elvator.financial.MainActivity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for lists that redraw when their data changes.
 */
public abstract class AutoRefreshFragment extends CommonListFragment {
    private final Runnable refreshTask = this::doRefresh;
    private final List<LiveData<?>> observed = new ArrayList<>();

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

    /**
     * Observes data on the activity's lifecycle until this page is left (see leave()).
     */
    protected <T> void observe(LiveData<T> data, Observer<? super T> observer) {
        observed.add(data);
        data.observe((MainActivity) mActivity, observer);
    }

    /**
     * Called when this page's level is popped, for good: drops what observe() registered.
     */
    public void leave() {
        for (LiveData<?> data : observed) {
            data.removeObservers((MainActivity) mActivity);
        }
        observed.clear();
    }
}
