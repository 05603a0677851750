/*
 * Adds touch-gesture handling to CommonListView. Each constructor builds a TouchGestureHandler
 * bound to this view and a CommonListGestureDefiner, which registers its handlers on that handler
 * and attaches to it. The public gesture-registration methods all end in registerAction on that
 * one handler, and the plain selection methods all end in setSelectedPosition. Long-click settings
 * go both to the base View flag and to the gesture handler.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elvator.common.EdgeSwipeHandler;

import app.gesture.TouchGestureHandler;

public class CommonGestureListView extends CommonListView {
  private TouchGestureHandler gestureHelper = null;
  private CommonListGestureDefiner edgeSwipeHelper = null;

  public CommonGestureListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initGesture(context);
  }

  public CommonGestureListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initGesture(context);
  }

  /**
   * Both helpers are created only after the superclass constructor has returned. Any override
   * reached from that constructor would still find gestureHelper null. The definer adds its
   * handlers before it attaches.
   */
  private void initGesture(Context context) {
    gestureHelper = new TouchGestureHandler(context, this);
    edgeSwipeHelper = new CommonListGestureDefiner(this);
    edgeSwipeHelper.addHandlersTo(gestureHelper);
    edgeSwipeHelper.attachTo(gestureHelper);
  }

  public void setGestureAction(int gestureCode, TouchGestureHandler.GestureAction action) {
    gestureHelper.registerAction(gestureCode, action);
  }

  /**
   * registerGestureAction, setTouchAction and setGestureListener do nothing beyond calling
   * setGestureAction.
   */
  public void registerGestureAction(int gestureCode, TouchGestureHandler.GestureAction action) {
    setGestureAction(gestureCode, action);
  }

  public void setTouchAction(int gestureCode, TouchGestureHandler.GestureAction action) {
    setGestureAction(gestureCode, action);
  }

  public void setGestureListener(int gestureCode, TouchGestureHandler.GestureAction action) {
    setGestureAction(gestureCode, action);
  }

  /**
   * focusItem, selectPosition, focusPosition and scrollToPosition all call setSelectedPosition
   * unchanged. moveToItem is the variant that lets the caller choose scrolling and
   * tone-and-speech.
   */
  public void focusItem(int position) {
    setSelectedPosition(position);
  }

  public void selectPosition(int position) {
    setSelectedPosition(position);
  }

  public void focusPosition(int position) {
    setSelectedPosition(position);
  }

  public void flingPage(float yVelocity) {
    startFling(yVelocity);
  }

  public void dragBy(int dx, int dy) {
    scrollByDelta(dx, dy);
  }

  public void moveToItem(int position, boolean scroll, boolean playToneAndSpeech) {
    setSelectedPositionInternal(position, scroll, playToneAndSpeech);
  }

  /**
   * Sets the View flag, then puts the gesture handler into multi-tap mode with the given delay.
   * setLongPressEnabled is an alias for this method.
   */
  public void setLongClickableWithDelay(boolean isLongClickable, int delay) {
    super.setLongClickable(isLongClickable);
    if (gestureHelper != null) {
      gestureHelper.setMultiTapMode(isLongClickable, delay);
    }
  }

  public void setLongPressEnabled(boolean isLongClickable, int delay) {
    setLongClickableWithDelay(isLongClickable, delay);
  }

  public void scrollToPosition(int position) {
    setSelectedPosition(position);
  }

  /**
   * Keeps the gesture handler's long-click setting in step with the View flag. The null check
   * skips the handler while it does not exist yet.
   */
  @Override
  public void setLongClickable(boolean isLongClickable) {
    super.setLongClickable(isLongClickable);
    if (gestureHelper != null) {
      gestureHelper.setLongClickable(isLongClickable);
    }
  }

  public void setLrEdgeSwipeDetector(EdgeSwipeHandler edgeSwipeDetector) {
    if (gestureHelper != null) {
      gestureHelper.setTouchInterceptor(edgeSwipeDetector);
    }
  }
}
