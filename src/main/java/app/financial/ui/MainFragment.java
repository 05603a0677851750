/*
 * Base for the main tab screens: it shows the tab bar when the list is filled, builds a spoken
 * prompt from the app name, the subclass title and an optional help hint, and debounces refresh
 * requests.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.financial.MainActivity;
import com.elvator.financial.R;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public abstract class MainFragment extends CommonListFragment {
    /**
     * Held in one field so removeCallbacks can cancel a pending refresh; several scheduleRefresh
     * calls within 100 ms collapse into one refreshFragment.
     */
    private final Runnable refreshRunnable = () -> this.refreshScreen();

    public MainFragment(MainActivity activity) {
        super(activity);
    }

    protected abstract String getTitle();

    private void refreshScreen() {
        this.refreshFragment();
    }

    protected void scheduleRefresh() {
        // Requests from a fragment that is not on top are dropped.
        if (this.mActivity.getCurrentFragment() == this) {
            DatabaseManager.getInstance().handler.removeCallbacks(this.refreshRunnable);
            DatabaseManager.getInstance().handler.postDelayed(this.refreshRunnable, 100L);
        }

    }

    public void fillListView(List<BaseItem2> items) {
        ((MainActivity)this.mActivity).showTabBar();
    }

    public String getPromptText() {
        String prompt = this.mActivity.getString(R.string.app_name_financial) + "主界面，" + this.getTitle();
        prompt = prompt + HelpInfoPrefs.getInstance().textIfHelpEnabled(!DeviceInfo2.hasPhysicalKeys() ? "，双指左右滑动切换标签页" : "，左右光标切换标签页");
        return prompt;
    }
}
