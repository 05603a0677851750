/*
 * Runs a four-tab money-book list screen (bill, settlement, statistics and asset overview) on top
 * of CommonListActivity's level stack, where level 0 always holds the current tab's fragment.
 * After onCreate, a delayed startup check either finishes, shows a first-use agreement dialog,
 * asks for a password, or calls enterApp, which builds the fragments, restores the saved tab,
 * starts gesture handling and registers the database observer. Touch gestures, dispatched by
 * TouchGestureHandler as numeric action codes, and key taps both lead into moveSelection,
 * switchTabByStep, activateSelectedItem and touch hit-testing. At the root level, focus sits
 * either on a tab (pendingTab not -1) or on a list row, and selectTextTab and selectListItem each
 * clear the other kind. onPause and onResume unregister and re-register the database observer, but
 * only once dataLoaded is set.
 */
package com.elvator.financial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.financial.ui.AssetOverviewFragment;
import app.financial.ui.AutoRefreshFragment;
import app.financial.ui.BillListFragment;
import app.financial.ui.HelpInfoPrefs;
import app.financial.ui.MultiSelectListFragment;
import app.financial.ui.SecurityPrefs;
import app.financial.ui.SettlementFragment;
import app.financial.ui.StatisticsFragment;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import app.reminder.RepaymentReminder;

import storage.KeyEventHelper;

import ui.passwordinput.PasswordInputDialog;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.CursorMovementConfig;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SelectableAdapter;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.view.MainLayout;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CommonListActivity implements
        KeyEventHelper.KeyEventListener, LifecycleOwner {

    /**
     * Receives the key down and up events that dispatchKeyEvent does not pass to the default path;
     * this activity becomes its listener in onCreate.
     */
    private KeyEventHelper keyHandler = new KeyEventHelper();

    /**
     * Moved to CREATED in onCreate, to RESUMED on each onResume and to DESTROYED in onDestroy; no
     * other states are set here.
     */
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    /**
     * The fragment of the active tab, as stored at level 0; enter() compares against it to decide
     * whether to hide the tab bar.
     */
    private CommonListFragment currentFragment;
    private BillListFragment billFragment;
    private SettlementFragment settlementFragment;
    private StatisticsFragment statisticsFragment;
    private AssetOverviewFragment personalCenterFragment;
    /**
     * Tab index 0 to 3, matching the order of tabViews and the mapping in currentTabFragment;
     * saved to preferences in onPause and restored in enterApp.
     */
    private int currentTab = 0;
    private MainLayout mainLayout;
    private LinearLayout tabLayout;

    /**
     * Tab that holds the focus cursor, or -1 when the focus is on a list row. It differs from
     * currentTab: focusing a tab only announces it, and activateSelectedItem is what switches to
     * it.
     */
    private int pendingTab = -1;
    /**
     * When true, the next select call on the target that is already focused runs again
     * (re-announcing it) instead of being skipped; gesture 27 sets it and each successful select
     * clears it.
     */
    private boolean forceSelect;
    private TouchGestureHandler gestureHandler;
    private TextView[] tabViews;
    private SharedPreferences preferences;
    /**
     * Stays false until enterApp runs, so onPause and onResume do not touch the database observer
     * or save a tab before the fragments and database exist.
     */
    private boolean dataLoaded = false;

    /**
     * Built in onCreate from the same preferences that getFinancialPreferences returns.
     */
    public SecurityPrefs passwordManager;
    /**
     * Created and started in enterApp; onActivityResult passes an OK result for request code 1000
     * to it.
     */
    private SelectableAdapter toolboxLauncher;

    /**
     * Called only from enterApp, so no gesture is handled before the password or agreement step
     * completes. The handler watches mainLayout and uses multi-tap mode with a 1200 value, then
     * maps each gesture code to a handler below.
     */
    private void setupGestureHandler(final Context context) {
        (gestureHandler = new TouchGestureHandler(context, mainLayout) {
            @Override
            protected void dispatchGesture(int gesture, MotionEvent event) {
				// Gestures 1 and 2 go to sendGestureCommand when CursorMovementConfig does not
				// report them as backward or forward gestures; only otherwise does the default
				// dispatch reach the registered onMoveUp and onMoveDown.
				if ((gesture == 1 && !CursorMovementConfig.getInstance().isBackwardGesture(gesture))
						|| gesture == 2 && !CursorMovementConfig.getInstance().isForwardGesture(gesture)) {
					sendGestureCommand(context, gesture);
					return;
				}

				super.dispatchGesture(gesture, event);
            }
        }).setMultiTapMode(true, 1200);

        // Negative codes -8 to -11 step tabs and pages, 1 and 2 move the focus, and 20 to 27 cover
        // touch, activation, dragging and the select-mode toggles.
        gestureHandler.registerAction(23, this::onToggleSelectMode);
        gestureHandler.registerAction(22, this::onTouchDown);
        gestureHandler.registerAction(25, this::onTouchMove);
        gestureHandler.registerAction(20, this::onTouchClick);
        gestureHandler.registerAction(21, this::onActivateItem);
        gestureHandler.registerAction(3, this::onBackKey);
        gestureHandler.registerAction(4, this::onRightFlingKey);
        gestureHandler.registerAction(1, this::onMoveUp);
        gestureHandler.registerAction(2, this::onMoveDown);
        gestureHandler.registerAction(-10, this::onPageUp);
        gestureHandler.registerAction(-11, this::onPageDown);
        gestureHandler.registerAction(26, this::onDragSelect);
        gestureHandler.registerAction(-8, this::onTabPrevious);
        gestureHandler.registerAction(-9, this::onTabNext);
		gestureHandler.registerAction(27, this::onEnableForceSelect);
    }

    /**
     * Touch down and touch move only move the focus, never activate, so the user can slide over
     * items to hear them.
     */
    private boolean handleTouch(MotionEvent event) {
        return this.dispatchTouchToItem(event, false);
    }

    /**
     * Hit-tests the event point against the on-screen bounds of each tab (root level only) and
     * then each visible row, and selects the first one hit. With click true, a hit on the target
     * that is already selected makes the select call return false, and the item is activated
     * instead, so tapping the focused item opens it.
     */
    private boolean dispatchTouchToItem(MotionEvent event, boolean click) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        Rect rect = new Rect();
        int[] position = new int[2];

        // Tabs take part only at level 1, the level where the tab fragment sits and the tab bar is
        // shown.
        if (mCurrentLevel == 1) {
            for (int i = 0; i < this.tabViews.length; ++i) {
                TextView view = this.tabViews[i];
                view.getLocationOnScreen(position);
                rect.left = position[0];
                rect.top = position[1];
                rect.right = position[0] + view.getWidth();
                rect.bottom = position[1] + view.getHeight();
                if (rect.contains(x, y)) {
                    boolean result = selectTextTab(i, click);
                    if (!result && click) {
                        this.activateSelectedItem();
                    }
                    return result;
                }
            }
        }

        // A touch outside the tabs falls through to the list items
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            // Only rows currently laid out are tested; a point over no row or tab returns false
            // and leaves the selection unchanged.
            View view = mListView.getChildAt(i);
            view.getLocationOnScreen(position);
            rect.left = position[0];
            rect.top = position[1];
            rect.right = position[0] + view.getWidth();
            rect.bottom = position[1] + view.getHeight();
            if (rect.contains(x, y)) {
                // Child indexes count from the first visible row, so the adapter index is offset:
                // the third child with first visible position 10 selects item 12.
                boolean result = selectListItem(i + mListView.getFirstVisiblePosition(), click);
                if (!result && click) {
                    this.activateSelectedItem();
                }
                return result;
            }
        }

        return false;
    }

    /**
     * Swaps the level-0 entry for the new tab's fragment, refreshes it and marks only the new tab
     * view as selected, which changes its text colour through the selector set in onCreate. Haptic
     * feedback, sound and speech happen only when speak is true.
     */
    private void switchTab(int newTab, boolean speak) {
        if (speak) {
            DeviceInfo2.performFeedback(this);
            Util2.playEffect(Util2.EffectType.EFFECT_TYPE_PAGE_SWITCH);
        }

        this.currentTab = newTab;
        this.currentFragment = this.currentTabFragment();
        // Replacing entry 0 rather than calling enter() keeps the stack depth unchanged and leaves
        // the tab bar visible.
        this.mLevelList.set(0, new CommonListLevel(this.currentFragment));
        this.currentFragment.refreshListView();

        for (int i = 0; i < tabViews.length; ++i) {
            boolean selected = newTab == i;
            tabViews[i].setSelected(selected);
        }

        if (speak) {
            // The forced speech announces the tab's spoken name after the switch, so it reflects
            // the new currentTab.
            Fusion.syncForceTTS(this.currentTabName());
        }
    }

    /**
     * The order matters: fragments must exist before setCurrentTab can look one up, and the prompt
     * is spoken from the fragment that is current after the tab has been restored. The database
     * observer is registered here because onResume skips it until dataLoaded is true.
     */
    private void enterApp() {
        ifPlayEnterStringOnResume = true;
        this.dataLoaded = true;
        this.setupGestureHandler(this);
        this.enterMainFragment();
        // Restores silently. A saved 2 swaps in the statistics fragment; a saved 0 equals the
        // starting currentTab, so nothing happens and the bill fragment entered by
        // enterMainFragment remains.
        this.setCurrentTab(preferences.getInt("last_cloudclipboard_mode", 0), false);

        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL);
        Fusion.syncTTS(this.currentFragment.getPromptText());

		DatabaseManager.getInstance().registerObserver();
        toolboxLauncher = new SelectableAdapter("星河百宝箱", "toolbox", this);
        toolboxLauncher.start();
    }

    /**
     * Below the root, focus wraps within the list: with 5 rows, forward from 4 goes to 0 and
     * backward from 0 goes to 4; from -1, forward gives 0 and backward gives -2, which wraps to 4.
     * An empty list does nothing. At the root, tabs and rows form one ring: forward goes from tab
     * 3 to row 0 and from the last row to tab 0, and backward reverses this. With no rows, the
     * tabs wrap among themselves.
     */
    private void moveSelection(boolean forward) {
        int index = mListView.getSelectedPosition();
        int count = this.getListItems().size();

        if (this.mCurrentLevel != 1) {
            if (count != 0) {
                index += forward ? 1 : -1;
                if (index < 0) {
                    index = count - 1;
                } else if (index >= count) {
                    index = 0;
                }
				forceSelect = false;
                mListView.focusPosition(index);
            }
            return;
        }

        // The focus is on a tab, so stepping goes to the neighbouring tab, or past the end of the
        // tab row into the list.
        if (this.pendingTab != -1) {
            if (forward) {
                if (this.pendingTab >= this.tabViews.length - 1) {
                    if (count == 0) {
                        this.selectTextTab(0, false);
                    } else {
                        this.selectListItem(0, false);
                    }
                } else {
                    this.selectTextTab(this.pendingTab + 1, false);
                }
            } else {
                if (this.pendingTab <= 0) {
                    if (count == 0) {
                        this.selectTextTab(this.tabViews.length - 1, false);
                    } else {
                        this.selectListItem(count - 1, false);
                    }
                } else {
                    this.selectTextTab(this.pendingTab - 1, false);
                }
            }
        } else {
            // The focus is on a row, or on nothing (index -1), in which case forward picks row 0
            // and backward picks the last tab.
            if (count == 0) {
                if (forward) {
                    this.selectTextTab(0, false);
                } else {
                    this.selectTextTab(this.tabViews.length - 1, false);
                }
            } else {
                if (forward) {
                    if (count - 1 > index) {
                        this.selectListItem(index + 1, false);
                    } else {
                        this.selectTextTab(0, false);
                    }
                } else {
                    if (index > 0) {
                        this.selectListItem(index - 1, false);
                    } else {
                        this.selectTextTab(this.tabViews.length - 1, false);
                    }
                }
            }
        }
    }

    private void selectTab(int index) {
        this.setCurrentTab(index, true);
    }

    /**
     * Asking for the tab that is already current does nothing: there is no refresh and no
     * announcement.
     */
    private void setCurrentTab(int index, boolean speak) {
        if (this.currentTab == index)
            return;

        this.switchTab(index, speak);
    }

    /**
     * Works only at the root level and does not wrap: right on tab 3 and left on tab 0 are
     * ignored.
     */
    private void switchTabByStep(boolean forward) {
        if (this.mCurrentLevel != 1)
            return;

        if (forward) {
            if (this.currentTab + 1 < this.tabViews.length) {
                this.selectTab(this.currentTab + 1);
            }
        } else {
            if (this.currentTab - 1 >= 0) {
                this.selectTab(this.currentTab - 1);
            }
        }
    }

    /**
     * A correct password leads to enterApp; a wrong one re-enters this method with an error
     * prompt, so the dialog repeats until it succeeds. The forgot action goes to
     * promptSetPassword.
     */
    private void requestPassword(String prompt) {
        Fusion.syncTTS(prompt);
        PasswordInputDialog.showPasswordDialogWithForgot(
                this,
                this::onPasswordVerified,
                this::promptSetPassword
        );
    }

    /**
     * Any index other than 1, 2 or 3 falls back to the bill fragment, so index 0 and unexpected
     * values both land there.
     */
    private CommonListFragment currentTabFragment() {
        if (this.currentTab == 1) {
            return this.settlementFragment;
        } else if (this.currentTab == 2) {
            return this.statisticsFragment;
        } else if (this.currentTab == 3) {
            return this.personalCenterFragment;
        } else {
            return this.billFragment;
        }
    }

    /**
     * Uses the same index mapping as currentTabFragment; the name is spoken when the tab is
     * switched with speech.
     */
    private String currentTabName() {
        if (this.currentTab == 1) {
            return "结算界面";
        } else if (this.currentTab == 2) {
            return "统计界面";
        } else if (this.currentTab == 3) {
            return "我的界面";
        }
        return "账单界面";
    }

    /**
     * Does nothing when there is no level or the level has no page.
     */
    private void triggerRightFling() {
        CommonListLevel level = getCurrentLevel();
        if (level != null && level.getCurrentPage() != null) {
            level.getCurrentPage().onRightFling();
        }
    }

    private void onPasswordVerified(String input) {
        if (passwordManager.checkPassword(input)) {
            enterApp();
        } else {
            requestPassword("密码错误，请重新输入");
        }
    }

    /**
     * Only a result identical to Boolean.TRUE enters the app; anything else, including null, goes
     * back to the password prompt.
     */
    private void onPasswordPromptResult(Object result) {
        if (result == Boolean.TRUE) {
            enterApp();
        } else {
            requestPassword("请输入密码");
        }
    }

    /**
     * The database and reminder are initialised before the fragment constructors run. Since
     * currentTab is still 0 when this first runs, the bill fragment is the one pushed as the first
     * level.
     */
    private void enterMainFragment() {
        DatabaseManager.getInstance().initialize(this);
        RepaymentReminder.initialize(this);
        HelpInfoPrefs.getInstance().setPreferences(preferences);

        this.billFragment = new BillListFragment(this);
        this.settlementFragment = new SettlementFragment(this);
        this.statisticsFragment = new StatisticsFragment(this);
        this.personalCenterFragment = new AssetOverviewFragment(this);
        this.currentFragment = this.currentTabFragment();

        this.enter(this.currentFragment);
    }

    /**
     * The prompt text is not used; access verification is left to passwordManager, and its result
     * is handled by onPasswordPromptResult.
     */
    private void promptSetPassword(String prompt) {
        passwordManager.verifyAccessPassword(this, this::onPasswordPromptResult);
    }

    private void onMoveUp(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.moveSelection(false);
    }

    private void onMoveDown(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.moveSelection(true);
    }

    /**
     * Page up and page down both pass the vertical velocity unchanged, so its sign decides the
     * direction of the page fling.
     */
    private void onPageUp(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        mListView.flingPage(motion.getYVelocity());
    }

    private void onPageDown(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        mListView.flingPage(motion.getYVelocity());
    }

    /**
     * Example: in mode 1, a drag with dx 30 and dy 10 is ignored, while dx 5 and dy 40 scrolls the
     * list by that offset.
     */
    private void onDragSelect(MotionEvent event, MotionTracker.MotionSnapshot motion) {
		// In any mode other than 0, a drag whose |dx| is not smaller than |dy| is ignored; in mode 0,
		// every drag scrolls the list.
		if (CursorMovementConfig.getInstance().getMode() != 0
				&& Math.abs(motion.getDx()) >= Math.abs(motion.getDy())) {
			return;
		}
		mListView.dragBy((int) motion.getDx(), (int) motion.getDy());
	}

    private void onTabPrevious(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.switchTabByStep(false);
    }

    private void onTabNext(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.switchTabByStep(true);
    }

    /**
     * Arms forceSelect so that the next move or touch onto the item already focused announces it
     * again.
     */
    private void onEnableForceSelect(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.forceSelect = true;
    }

    private void onToggleSelectMode(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.swicthSelectMode();
    }

    private void onTouchDown(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.handleTouch(event);
    }

    /**
     * Only true move events are hit-tested, so other actions that reach this code do not change
     * the selection.
     */
    private void onTouchMove(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        if (event.getAction() != MotionEvent.ACTION_MOVE)
            return;
        this.handleTouch(event);
    }

    /**
     * Passes click true, so a tap on the item already focused activates it; see
     * dispatchTouchToItem.
     */
    private void onTouchClick(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.dispatchTouchToItem(event, true);
    }

    private void onActivateItem(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.activateSelectedItem();
    }

    /**
     * Only pages that are MultiSelectListFragment instances respond; on any other page the gesture
     * or long press does nothing.
     */
    private void swicthSelectMode() {
        CommonListLevel level = getCurrentLevel();
        if (level != null && level.getCurrentPage() instanceof MultiSelectListFragment) {
            ((MultiSelectListFragment) level.getCurrentPage()).toggleMultipleSelectEnable();
        }
    }

    private void onBackKey(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.onBackPressed();
    }

    private void onRightFlingKey(MotionEvent event, MotionTracker.MotionSnapshot motion) {
        this.triggerRightFling();
    }

    /**
     * Plays the click sound first in every case. A selected row goes to the current page, as a
     * command or as a data item depending on its type. With no row selected, a focused tab other
     * than the current one becomes current; a focused tab that is already current gives only the
     * sound.
     */
    private void activateSelectedItem() {
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
        BaseItem2 item = mListView.getSelectedListItem();
        if (item != null) {
			CommonListLevel level = this.getCurrentLevel();
			if (level != null && level.getCurrentPage() != null) {
				CommonListFragment fragment = level.getCurrentPage();
				if (item instanceof CommandItem) {
					fragment.onCmdItemClicked((CommandItem) item);
				} else {
					fragment.onDataItemClicked(item);
				}
			}
        } else {
            if (pendingTab != -1 && currentTab != pendingTab) {
                this.selectTab(pendingTab);
            }
        }
    }

    /**
     * Returns false without changing anything when the row is already selected and the call is a
     * touch, or when it is not forced; dispatchTouchToItem reads that false as a request to
     * activate. Otherwise it focuses the row, drops tab focus and returns true.
     */
    private boolean selectListItem(int index, boolean touch) {
        int selectedIndex = mListView.getSelectedPosition();
        if (touch && selectedIndex == index)
            return false;
        if (selectedIndex == index && !forceSelect)
            return false;

		forceSelect = false;

        mListView.focusPosition(index);
        if (index != -1) {
            this.pendingTab = -1;
            // Resets every tab to the normal background for the active theme. If the theme matches
            // neither constant, the backgrounds are left as they are.
            for (int i = 0; i < tabViews.length; i++) {
                View view = tabViews[i];
                if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                    view.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal));
                } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
                    view.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal_2));
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Uses the same skip rule as selectListItem: refocusing the same tab returns false unless
     * forceSelect is set and the call is not a touch.
     */
    private boolean selectTextTab(int index, boolean touch) {
        if (touch && this.pendingTab == index)
            return false;
        if (this.pendingTab == index && !forceSelect)
            return false;

        this.pendingTab = index;
		this.forceSelect = false;

        // Clearing the list selection keeps tab focus and row focus exclusive, so
        // activateSelectedItem then finds no row and acts on pendingTab.
        mListView.setSelectedPosition(-1);
        DeviceInfo2.performFeedback(this);
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        // Announces the tab's label with a suffix that depends on whether the tab is currentTab,
        // so the user can tell the focused tab from the active one.
        Fusion.syncTTS(this.tabViews[index].getText().toString()
                + (this.currentTab == index ? ", 已选中" : ", 未选中"));

        // Highlights only the focused tab; the others get the normal background, following the
        // same theme check as selectListItem.
        for (int i = 0; i < this.tabViews.length; ++i) {
            View view = this.tabViews[i];
            if (i == index) {
                if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                    view.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_selected));
                } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
                    view.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_selected_2));
                }
            } else {
                if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                    view.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal));
                } else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
                    view.setBackgroundColor(getResources().getColor(R.color.common_list_item_bg_normal_2));
                }
            }
        }
        return true;
    }

    public SharedPreferences getFinancialPreferences() {
        return this.preferences;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK
                || (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9)) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.keyHandler.handleKeyDown(keyCode, event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            this.keyHandler.handleKeyUp(keyCode, event);
        }

        return false;
    }

    @Override
    public void enter(CommonListFragment fragment) {
        super.enter(fragment);
        if (fragment != this.currentFragment) {
            this.tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The pages popped here are left for good, so each drops the observers it registered.
     */
    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity activity, int backLevelNum) {
        // The depth and a copy of the level list are taken before the super call, so the popped
        // pages can still be reached afterwards. If the level drops from 3 to 1, entries 1 and 2
        // are visited.
        int top = this.mCurrentLevel;
        List<LevelInfo> levels = new ArrayList<>(this.mLevelList);
        super.notifyBackToPreviousLevel(activity, backLevelNum);
        for (int i = this.mCurrentLevel; i < top; ++i) {
            CommonListFragment page = ((CommonListLevel) levels.get(i)).getCurrentPage();
            if (page instanceof AutoRefreshFragment) {
                ((AutoRefreshFragment) page).leave();
            }
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 belongs to the toolbox launcher and is not passed to super; a result
        // other than OK is ignored.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                toolboxLauncher.onResultOk();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setmListLayout(R.layout.layout_mainactivity);
        super.onCreate(savedInstanceState);

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.mainLayout = (MainLayout) this.findViewById(R.id.content_layout);
        this.tabLayout = (LinearLayout) this.findViewById(R.id.tab_layout);

        TextView billTab = (TextView) this.findViewById(R.id.tab_bill);
        TextView settlementTab = (TextView) this.findViewById(R.id.tab_settlement);
        TextView statisticsTab = (TextView) this.findViewById(R.id.tab_statistics);
        TextView personalCenterTab = (TextView) this.findViewById(R.id.tab_personalcenter);
        // The array order has to match the tab indexes 0 to 3 used by currentTabFragment,
        // currentTabName and the saved tab value.
        this.tabViews = new TextView[]{billTab, settlementTab, statisticsTab, personalCenterTab};

        int layoutRes = R.color.common_list_bg;
        int colorRes = R.color.tv_text_color_selector;

        // Theme 2 switches both the tab bar background and the text colour selector; every other
        // theme keeps the defaults.
        if (ListTouchFormActivity.getListTheme(this) == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            layoutRes = R.color.common_list_bg_2;
            colorRes = R.color.tv_text_color_selector1;
        }

		this.tabLayout.setBackgroundResource(layoutRes);
        ColorStateList colorStateList = getResources().getColorStateList(colorRes);
		billTab.setTextColor(colorStateList);
		settlementTab.setTextColor(colorStateList);
		statisticsTab.setTextColor(colorStateList);
		personalCenterTab.setTextColor(colorStateList);
        this.keyHandler.setListener(this);

		// The preferences and password manager must exist before the delayed startup runnable
		// runs, since it reads both.
		this.preferences = getSharedPreferences("financial_preferences", Context.MODE_PRIVATE);
		this.passwordManager = new SecurityPrefs(this.preferences);

		this.lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
		// Kept false until enterApp sets it to true, so the base class does not play its entering
		// text before the app has been entered.
		ifPlayEnterStringOnResume = false;
        this.mHandler.postDelayed(new Runnable() {
            // Up to five retries, 50 ms apart, wait for mService while cursor movement is
            // disabled; after that, speaking stays true.
            int retryCount = 5;

            // Declining finishes the activity. Accepting saves the flag synchronously with commit,
            // so the dialog is not shown again, then enters the app and speaks the prompt.
            private void handleAgreement(boolean agree) {
                if (!agree) {
                    finish();
                } else {
                    preferences.edit().putBoolean("financial_use_agreement", true).commit();
                    enterApp();
                    SpeakManager.getInstance().speakInterruptable(getCurrentFragment().getPromptText());
                }
            }

            @Override
            public void run() {
                // speaking starts true. It is replaced by mService.isSpeaking() only when cursor
                // movement is disabled and the service is bound; a RemoteException leaves it true.
                boolean enabled = CursorMovementConfig.isEnabled();
                boolean speaking = true;
                if (!enabled) {
                    if (mService == null) {
                        // Wait a little for the service to be bound
                        if (retryCount > 0) {
                            retryCount--;
                            mHandler.postDelayed(this, 50);
                            return;
                        }
                    } else {
                        try {
                            speaking = mService.isSpeaking();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (speaking) {
                    // In this branch, a spoken notice is forced and the activity finishes without
                    // entering.
                    Fusion.syncForceTTS("记账本功能需商业版星河软件支持，请联系400-555-0199或授权销售代理商购买软件商业版，即可享受更多精彩功能。");
                    finish();
                } else {
                    // The agreement dialog appears only until the flag has been stored once.
                    if (!preferences.getBoolean("financial_use_agreement", false)) {
                        ConfirmDialog dialog = new ConfirmDialog(MainActivity.this,
                                "使用须知（请认真阅读）：\n" +
                                        "1、记账本，用于协助记录和统计您的收支、资产、借贷、结算的动态与变化；\n" +
                                        "2、您在记账本的所有信息，包括收支、资产、借贷、结算等内容，" +
                                        "都为您自行填入或根据您的记录及设置自动生成。记账本应用，" +
                                        "以及应用开发者并不直接干预您的资产，不会直接获取您的财务信息和状况；\n" +
                                        "3、记账本只是一个辅助记帐工具，协助您进行个人账务的管理，" +
                                        "但并不对您的实际财务负责，您在使用记账本过程中发生的一切财务损失，" +
                                        "记账本及应用开发者不承担任何责任；\n" +
                                        "4、您在使用记账本之前，请务必认真阅读应用的帮助文档，" +
                                        "尤其应完全理解应用提供的统计规则，以避免因为使用不当所导致实际财务信息和记账本中显示的财务信息不符而给您带来的困扰；\n" +
                                        "5、由于记账本功能相对比较复杂，您在使用记账本过程中如发现计算规则、" +
                                        "统计规则等存在逻辑错误，请及时与我们反馈，我们会尽快验证并作出调整；") {
                            @Override
                            protected void onCreate(Bundle savedInstanceState) {
                                super.onCreate(savedInstanceState);
                                // Hides the dialog icon if the layout has one, and centres the
                                // title in its parent.
                                View icon = findViewById(com.elvator.support.R.id.icon);
                                if (icon != null) {
                                    icon.setVisibility(View.GONE);
                                }
                                TextSwitcher ts = (TextSwitcher) findViewById(com.elvator.support.R.id.title);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                ts.setLayoutParams(params);
                            }

                            @Override
                            public String optEnteringText() {
                                return optPromptText();
                            }

                            @Override
                            public String optPromptText() {
                                // The spoken prompt repeats the notice and then reads the OK and
                                // cancel labels, so a listener hears the choices.
                                return "使用须知（请认真阅读）：\n" +
                                        "1、记账本，用于协助记录和统计您的收支、资产、借贷、结算的动态与变化；\n" +
                                        "2、您在记账本的所有信息，包括收支、资产、借贷、结算等内容，" +
                                        "都为您自行填入或根据您的记录及设置自动生成。记账本应用，" +
                                        "以及应用开发者并不直接干预您的资产，不会直接获取您的财务信息和状况；\n" +
                                        "3、记账本只是一个辅助记帐工具，协助您进行个人账务的管理，" +
                                        "但并不对您的实际财务负责，您在使用记账本过程中发生的一切财务损失，" +
                                        "记账本及应用开发者不承担任何责任；\n" +
                                        "4、您在使用记账本之前，请务必认真阅读应用的帮助文档，" +
                                        "尤其应完全理解应用提供的统计规则，以避免因为使用不当所导致实际财务信息和记账本中显示的财务信息不符而给您带来的困扰；\n" +
                                        "5、由于记账本功能相对比较复杂，您在使用记账本过程中如发现计算规则、" +
                                        "统计规则等存在逻辑错误，请及时与我们反馈，我们会尽快验证并作出调整；" +
                                        "\n\n" +
                                        optOkText() + "," + optCancelText();
                            }

                            @Override
                            protected String onOkText() {
                                return "同意进入记账本";
                            }

                            @Override
                            public String optOkText() {
                                // When cursor movement is disabled, the OK label gets a
                                // right-swipe prefix; the visible button text from onOkText stays
                                // the same.
                                return CursorMovementConfig.isEnabled() ? "同意进入记账本" : "右滑" + "同意进入记账本";
                            }
                        };
                        dialog.setOnResultListener(this::handleAgreement);
                        dialog.show();
                    } else {
                        // verify password
                        if (passwordManager.hasSecurePassword()) {
                            requestPassword("请输入密码");
                        } else {
                            // Without a stored secure password, the app opens directly.
                            enterApp();
                        }
                    }
                }
            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        // The database is closed after the lifecycle is marked destroyed; this happens even if the
        // app was never entered.
        super.onDestroy();
        this.lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
		DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on center or enter toggles multi-select on the current page, and the event
        // is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            this.swicthSelectMode();
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // Maps a tap on each key to the same action as the matching gesture. It reports false in
        // every case.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                this.moveSelection(false);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                this.moveSelection(true);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                this.switchTabByStep(false);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                this.switchTabByStep(true);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                this.activateSelectedItem();
                break;
            case KeyEvent.KEYCODE_DEL:
                this.triggerRightFling();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tab is saved with commit under the same key that enterApp reads, so the next launch
        // reopens it.
        if (this.dataLoaded) {
            DatabaseManager.getInstance().unregisterObserver();
			preferences.edit().putInt("last_cloudclipboard_mode", currentTab).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        // A resume before entry registers nothing; enterApp does the first registration, and later
        // resumes pair with the unregister in onPause.
        if (this.dataLoaded) {
            DatabaseManager.getInstance().registerObserver();
        }
    }

    /**
     * Re-initialises the database and reminder as enterMainFragment does, builds new tab fragments
     * and puts the new asset overview fragment at level 0.
     */
    public void recreateFragments() {
		DatabaseManager.getInstance().initialize(this);
		RepaymentReminder.initialize(this);

        this.billFragment = new BillListFragment(this);
        this.settlementFragment = new SettlementFragment(this);
        this.statisticsFragment = new StatisticsFragment(this);
        this.personalCenterFragment = new AssetOverviewFragment(this);
        this.mLevelList.set(0, new CommonListLevel(this.personalCenterFragment));
    }

    public void showTabBar() {
        // Shows the bar only if enter() had set it to GONE; any other visibility is left as it is.
        if (this.tabLayout.getVisibility() == View.GONE) {
            this.tabLayout.setVisibility(View.VISIBLE);
        }
    }
}
