/*
 * Shows launch items in a grid for eyes-free use: touch gestures and D-pad keys move one focused
 * position, and each focus change plays a tone, speaks the item and redraws the highlight.
 * Activation hands the focused item to a LaunchListener, or launches it when no listener is set.
 * selectedPosition is the shared state, and selectPosition is the one place that changes it;
 * moveFocus, handleTouchAt and the scroll listener all go through it. The host supplies items with
 * setListeners and forwards keys to dispatchKeyDown and dispatchKeyUp, which feed KeyEventHelper
 * so that it can report taps and long presses back through onKeyTap and onKeyLongPress.
 */
package com.elvator.toolbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import com.elvator.common.AppContextHolder;
import com.elvator.common.CursorMovementConfig;
import com.elvator.common.FinishCallback;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.Util2;
import com.elvator.common.view.CommonListView;
import com.elvator.stock.R;
import com.elvator.toolbox.bean.LaunchItem;

import adapters.LaunchItemAdapter;

import java.util.List;

import listeners.LaunchActionListener;
import listeners.LaunchListener;

import storage.KeyEventHelper;

public class SubLaunchView extends LinearLayout implements KeyEventHelper.KeyEventListener {

    private Activity          activity;
    private KeyEventHelper    keyHandler         = new KeyEventHelper();
    private TouchGestureHandler touchHelper;
    private LaunchItemAdapter adapter;
    private GridView          gridView;
    /**
     * Adapter index of the focused item, or -1 for none. getFocusLauncheItem returns null for any
     * value outside the adapter's range.
     */
    private int               selectedPosition   = -1;
    /**
     * While true, selectPosition re-announces even the position already focused. It starts true,
     * gesture 27 sets it again, and every successful selection clears it.
     */
    private boolean           focusReset         = true;
    private LaunchListener    listener;
    private LaunchActionListener actionListener;
    private boolean longPressable = false;
    /**
     * tipPending is true while the spoken hint with request id tipId is playing. The callback
     * clears it only when the finished request matches tipId, so the end of an older utterance is
     * ignored.
     */
    private boolean tipPending = false;
    private int tipId = -1;
    private final FinishCallback tipCallback = new FinishCallback() {
        @Override
        public void onFinished(int requestId, int result) {
            if (tipId == requestId) tipPending = false;
        }
    };
    /**
     * Background for the focused cell, set by applyTheme. While null, R.drawable.listview_bg is
     * used.
     */
    private Integer           selectedBackground = null;

    /**
     * Static, so one value is shared by every instance and each applyTheme call overwrites it.
     */
    public static int listTheme = ListTouchFormActivity.LISTTOUCHFORMTHEME_1;

    public SubLaunchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.launcher_list_view, this);

        gridView = (GridView) findViewById(R.id.gridview);
        // The grid never holds focus itself. Selection lives in selectedPosition and is moved by
        // this view's gesture and key handling.
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState = SCROLL_STATE_IDLE;

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    // Pitch follows scroll depth. For example, with 12 items and 6 as the first
                    // visible one, the rate is 6 / 12 + 0.5 = 1.0. At the top it is 0.5.
                    SpeakManager.getInstance().playEffect(
                            Util2.EffectType.EFFECT_TYPE_TB_VIEW_SCROLLED_TONE,
                            1.0f, (float) firstVisibleItem / (float) totalItemCount * 1.0f + 0.5f, true);
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                // Once scrolling stops, a focus that has left the screen is moved to the first
                // visible item, so the spoken focus always matches what is shown.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (selectedPosition < gridView.getFirstVisiblePosition()
                            || selectedPosition > gridView.getLastVisiblePosition()) {
                        focusPosition(gridView.getFirstVisiblePosition());
                    }
                }
            }
        });
        adapter = new LaunchItemAdapter(activity, true);
        gridView.setAdapter(adapter);
        initTouchHelper(context);

        keyHandler.setKeyEventListener(this);
    }

    /**
     * Does nothing when no item is focused. A registered LaunchListener takes over activation
     * entirely; only without one does the item launch itself, with any failure caught and printed.
     */
    private void activateFocused() {
        LaunchItem launchItem = getFocusLauncheItem();
        if (launchItem == null) {
            return;
        }
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
        if (listener != null) {
            listener.onLaunchItemClick(launchItem);
            return;
        }
        try {
            launchItem.launch(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forward or backward action on the focused item. The item may be null when nothing is
     * focused, and it is passed on as is.
     */
    private void notifyFocusedItem(boolean down) {
        LaunchItem launchItem = getFocusLauncheItem();
        if (actionListener != null) {
            if (down) {
                actionListener.onForwardAction(launchItem);
            } else {
                actionListener.onBackwardAction(launchItem);
            }
        }
    }

    public boolean focusPosition(int position) {
        return selectPosition(position, false);
    }

    /**
     * Returns true only when the focus was applied. Example: with focus on 3 and focusReset false,
     * selecting 3 returns false and nothing is spoken. With activateIfUnchanged true, selecting 3
     * also returns false, so the caller can treat it as activation. Any other position, or 3 after
     * focusReset was set, runs the full update.
     */
    private boolean selectPosition(int position, boolean activateIfUnchanged) {
        if (activateIfUnchanged && position == selectedPosition) {
            return false;
        }
        if (position == selectedPosition && !focusReset) {
            return false;
        }
        selectedPosition = position;
        focusReset = false;

        adapter.setSelection(selectedPosition, false);
        AppContextHolder.onFocusChanged(activity);
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        LaunchItem launchItem = getFocusLauncheItem();
        // With the operation-tip level set above zero, an activation hint is added after the item
        // text, matched to keyboard or touch mode, and its request id is kept for tipCallback.
        // Otherwise only the text is spoken.
        if (launchItem != null && SpeakManager.getInstance().getIntSetting("ReportOperateTipLevel", 0) != 0) {
            StringBuilder sb = new StringBuilder(launchItem.getSpeakText());
            sb.append(CommonListView.keyboardMode ? "[p500]按确认键激活" : "[p500]双击激活");
            tipPending = true;
            tipId = SpeakManager.getInstance().speakDefault(0, sb.toString(), tipCallback);
        } else if (launchItem != null) {
            SpeakManager.getInstance().speakDefault(launchItem.getSpeakText());
        }

        // Scrolls only when the new position is off screen, so moving within the visible rows
        // doesn't shift the grid.
        if (position < gridView.getFirstVisiblePosition() || position > gridView.getLastVisiblePosition()) {
            gridView.smoothScrollToPosition(position);
        }
        // Child views exist only for visible rows, so child i stands for adapter position
        // firstVisible + i. For example, with first visible 8, focus 10 highlights child 2 and
        // clears every other child's background.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View view = gridView.getChildAt(i);
            if (view != null) {
                if (gridView.getFirstVisiblePosition() + i == position) {
                    if (selectedBackground != null) {
                        view.setBackgroundResource(selectedBackground);
                    } else {
                        view.setBackgroundResource(R.drawable.listview_bg);
                    }
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        return true;
    }

    /**
     * A long press only reaches a registered LaunchListener. Without one it is ignored, and there
     * is no launch fallback.
     */
    private void handleLongPress() {
        LaunchItem launchItem = getFocusLauncheItem();
        if (launchItem == null) {
            return;
        }
        if (listener != null) {
            listener.onLaunchItemLongPress(launchItem);
        }
    }

    /**
     * Builds the gesture handler for this view and maps each gesture id to a focus, activation or
     * notification action.
     */
    private void initTouchHelper(final Context context) {
        touchHelper = new TouchGestureHandler(context, this) {
            private MotionEvent savedEvent = null;
            private boolean twoFingerActive = false;

            // Frees the copied down event. It is called after the copy is replayed or the finger
            // lifts, so each copy is recycled once.
            private void recycleSavedEvent() {
                if (savedEvent != null) {
                    savedEvent.recycle();
                    savedEvent = null;
                }
            }

            @Override
            protected void dispatchGesture(int gestureId, MotionEvent motionEvent) {
                // 如果该手势方向设置成了其它功能就启动特殊命令
                if (gestureId == 1 && !CursorMovementConfig.getInstance().isBackwardGesture(gestureId)
                        || gestureId == 2 && !CursorMovementConfig.getInstance().isForwardGesture(gestureId)) {
                    TouchGestureHandler.sendGestureCommand(context, gestureId);
                } else {
                    super.dispatchGesture(gestureId, motionEvent);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every down stores a copy and resets the two-finger state. Every up frees the
                // copy, and it also reaches the grid if a two-finger scroll was running, so the
                // grid sees the stream end.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    twoFingerActive = false;
                    savedEvent = MotionEvent.obtain(event);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (twoFingerActive) {
                        SubLaunchView.this.gridView.onTouchEvent(event);
                    }
                    recycleSavedEvent();
                }
                // Two-finger touches are forwarded to the grid so it can scroll
                if (event.getPointerCount() == 2) {
                    // When a second finger appears, the stored down is replayed first so the grid
                    // receives a complete stream starting at the first touch. After that, each
                    // two-finger event is forwarded while the handler still processes it too.
                    if (savedEvent != null) {
                        SubLaunchView.this.gridView.onTouchEvent(savedEvent);
                        recycleSavedEvent();
                    }
                    twoFingerActive = true;
                    SubLaunchView.this.gridView.onTouchEvent(event);
                }
                return super.onTouch(v, event);
            }
        };
        touchHelper.setMultiTapMode(true, 1200);
        touchHelper.registerAction(22, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                handleTouch(motionEvent);
            }
        });
        touchHelper.registerAction(25, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                // Only move events pick the item under the finger, so focus follows a dragging
                // finger.
                if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                    return;
                }
                handleTouch(motionEvent);
            }
        });
        touchHelper.registerAction(20, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                // A tap on an item that isn't focused moves focus there. A tap on the focused
                // item, or outside every item, activates the current focus.
                if (!handleTouch(motionEvent)) {
                    activateFocused();
                }
            }
        });
        touchHelper.registerAction(21, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                activateFocused();
            }
        });
        touchHelper.registerAction(23, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                handleLongPress();
            }
        });
        touchHelper.registerAction(3, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                notifyFocusedItem(false);
            }
        });
        touchHelper.registerAction(4, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                notifyFocusedItem(true);
            }
        });
        touchHelper.registerAction(1, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                moveFocus(false);
            }
        });
        touchHelper.registerAction(2, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                moveFocus(true);
            }
        });
        touchHelper.registerAction(27, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent motionEvent, MotionTracker.MotionSnapshot motionSnapshot) {
                // Forces the next selection to be announced, even if it lands on the position
                // already focused.
                focusReset = true;
            }
        });
    }

    private boolean handleTouch(MotionEvent motionEvent) {
        return handleTouchAt(motionEvent, false);
    }

    /**
     * Hit-tests in screen coordinates against each visible child and converts the child index to
     * an adapter position. It returns false when no child contains the point or when
     * selectPosition changed nothing. With activateIfUnchanged true, an unchanged selection
     * activates the focused item here.
     */
    private boolean handleTouchAt(MotionEvent motionEvent, boolean activateIfUnchanged) {
        int x = (int) motionEvent.getRawX();
        int y = (int) motionEvent.getRawY();
        Rect rect = new Rect();
        int newSelectedPosition = -1, pos = 0;
        int[] location = new int[2];
        for (pos = 0; pos < gridView.getChildCount(); pos++) {
            View child = gridView.getChildAt(pos);
            child.getLocationOnScreen(location);
            rect.left = location[0];
            rect.top = location[1];
            rect.right = rect.left + child.getWidth();
            rect.bottom = location[1] + child.getHeight();
            if (rect.contains(x, y)) {
                newSelectedPosition = pos + gridView.getFirstVisiblePosition();
                break;
            }
        }
        if (newSelectedPosition == -1) {
            return false;
        }
        boolean changed = selectPosition(newSelectedPosition, activateIfUnchanged);
        if (!changed && activateIfUnchanged) {
            activateFocused();
        }
        return changed;
    }

    private void moveFocus(boolean forward) {
        int futurePosition;
        if (forward) {
            futurePosition = selectedPosition + 1;
        } else {
            futurePosition = selectedPosition - 1;
        }
        // Focus wraps around. With 5 items, moving forward from 4 gives 0, and moving backward
        // from 0 gives 4. From -1 (no focus), forward gives 0 and backward gives 4.
        if (futurePosition < 0) {
            futurePosition = adapter.getCount() - 1;
        } else if (futurePosition >= adapter.getCount()) {
            futurePosition = 0;
        }
        focusPosition(futurePosition);
    }

    /**
     * Bounds-checked lookup: returns null when nothing is focused or the position is past the end
     * of the current items.
     */
    public LaunchItem getFocusLauncheItem() {
        if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
            return adapter.getItem(selectedPosition);
        }
        return null;
    }

    /**
     * Sets the listeners and replaces the adapter's items. The focused index is kept as is, so it
     * may now point to a different item or past the end.
     */
    public void setListeners(LaunchListener listener,
                             LaunchActionListener actionListener,
                             List<LaunchItem> launchItems) {
        this.listener = listener;
        this.actionListener = actionListener;
        adapter.setItems(launchItems);
    }

    /**
     * Skipped entirely while cursor-movement configuration is enabled. Theme values other than the
     * two known ones leave the backgrounds unchanged but are still passed on to the adapter.
     */
    public void applyTheme() {
        if (CursorMovementConfig.isEnabled()) {
            return;
        }

        listTheme = ListTouchFormActivity.getListTheme(getContext());
        if (listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            setBackgroundResource(R.color.common_list_bg);
            selectedBackground = R.color.common_list_item_bg_selected;
        } else if (listTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            setBackgroundResource(R.color.common_list_bg_2);
            selectedBackground = R.color.common_list_item_bg_selected_2;
        }

        adapter.setTheme(getContext(), listTheme);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                handleLongPress();
                break;
        }
        // Returning false for every key leaves KeyEventHelper's own handling unchanged.
        return false;
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                activateFocused();
                break;
        }
        return false;
    }

    public void dispatchKeyDown(int keyCode, android.view.KeyEvent event) {
        // Every key is passed to KeyEventHelper first, so tap and long-press detection sees it
        // even when this method ignores it.
        keyHandler.onKeyDown(keyCode, event);

        switch (keyCode) { // process key down event
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            default:
                return;
        }
        // Enter, centre and left are let through the filter but do nothing here. Activation for
        // Enter and centre comes later through onKeyTap, which avoids acting twice on one press.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                moveFocus(false);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveFocus(true);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                notifyFocusedItem(true);
                break;
        }
    }

    public void dispatchKeyUp(int keyCode, android.view.KeyEvent event) {
        keyHandler.onKeyUp(keyCode, event);
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

}
