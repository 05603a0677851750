package listeners;

import com.elvator.toolbox.bean.LaunchItem;

/**
 * The launcher grid's side actions on its focused item (null when nothing is focused): a right swipe
 * or the right key is forward, a left swipe backward.
 */
public interface LaunchActionListener {
    void onForwardAction(LaunchItem item);

    void onBackwardAction(LaunchItem item);
}
