package listeners;

import com.elvator.toolbox.bean.LaunchItem;

/**
 * Takes over what the launcher grid does with its focused item: activation (double tap, Enter) and
 * a long press.
 */
public interface LaunchListener {
    void onLaunchItemClick(LaunchItem item);

    void onLaunchItemLongPress(LaunchItem item);
}
