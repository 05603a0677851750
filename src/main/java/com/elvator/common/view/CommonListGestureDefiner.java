/*
 * Turns touch gestures on a CommonListView into list actions: createHandlers registers one action
 * per gesture code, and onFallbackGesture handles back, backward and forward gestures. The actions
 * share three fields. lastScrollTime limits delayed clicks to one per second. lastTouchTime makes
 * hover ignore moves within 300 ms after a select or scroll. touchTriggerReady lets a tap on the
 * selected row speak it once, until code 27 or a touch below the last row re-arms it.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.CursorMovementConfig;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.Util2;

import app.gesture.MotionTracker.MotionSnapshot;
import app.gesture.TouchGestureHandler.GestureAction;

public class CommonListGestureDefiner extends BaseKeyActionDefiner {
	private CommonListView listView;
	private long lastScrollTime = 0;
	private long lastTouchTime = 0;
	private boolean touchTriggerReady = true;
	
	public CommonListGestureDefiner(CommonListView listView) {
		super();
		
		// Checked after super(), whose createHandlers call has already run; the actions read
		// listView only when a gesture arrives.
		if (listView == null) {
			throw new IllegalArgumentException(
					"A CommonListView is needed for CommonListGestureDefiner constructors.");
		}
		
		this.listView = listView;
	}
	
	/**
	 * Compares a raw screen y with the selected child's on-screen span, with both ends inclusive;
	 * with no selected view the result is false.
	 */
	private boolean isTouchOnSelectedView(float y) {
		View seld = listView.getSelectedView();
		if (seld != null) {
			int[] seldLoc = new int[2];
			seld.getLocationOnScreen(seldLoc);
			
			return y >= seldLoc[1] && y <= seldLoc[1] + seld.getHeight();
		} else {
			return false;
		}
	}
	
	private void selectItemAtY(float y, boolean preferCentered) {
		int[] listLoc = new int[2];
		listView.getLocationOnScreen(listLoc);
		
		// Touches outside the list's on-screen span are ignored and leave touchTriggerReady as it
		// was.
		if (y < listLoc[1] || y > listLoc[1] + listView.getHeight()) {
			return;
		}
		
		boolean found = false;
		for (int i = 0; i < listView.getChildCount(); i++) {
			View v = listView.getChildAt(i);
			
			int[] vlocation = new int[2];
			v.getLocationOnScreen(vlocation);
			
			// Children are scanned top to bottom, and the first whose bottom reaches y wins. For
			// example, with rows of height 50 starting at screen y 100, a touch at 170 misses row
			// 0 (bottom 150) and hits row 1 (bottom 200), selecting the first visible position
			// plus 1.
			if (vlocation[1] + v.getHeight() >= y) {
				int newSel = listView.getFirstVisiblePosition() + i;
				// Reselecting the current row is skipped unless preferCentered is set, and
				// touchTriggerReady then keeps its value.
				if (preferCentered || newSel != listView.getSelectedPosition()) {
					listView.selectPositionIfIdle(newSel);
					touchTriggerReady = false;
				}
				
				found = true;
				break;
			}
		}
		
		// A y inside the list but below every child re-arms the tap trigger.
		if (!found) {
			touchTriggerReady = true;
		}
	}

	@Override
	public boolean onFallbackGesture(int event) {
		// Checked in order: back, then backward, then forward; any other code returns false so the
		// caller can handle it.
		if (CursorMovementConfig.getInstance().isBackGesture(event)) {
			Context ctx = listView.getContext();
			// Back is consumed only when the list's context is an Activity; otherwise false is
			// returned.
			if (ctx instanceof Activity) {
				((Activity)ctx).onBackPressed();
				return true;
			}
			
			return false;
		} else if (CursorMovementConfig.getInstance().isBackwardGesture(event)) {
			listView.selectPreviousIfIdle();
			return true;
		} else if (CursorMovementConfig.getInstance().isForwardGesture(event)) {
			listView.selectNextIfIdle();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected SparseArray<GestureAction> createHandlers() {
		SparseArray<GestureAction> actions = new SparseArray<GestureAction>();
		
		actions.put(20, new TouchHoverAction());
		actions.put(21, new ReportCurrentAction());
		actions.put(22, new SelectAtTouchAction());
		
		actions.put(23, new LastItemAction());
		actions.put(24, new LongPressAction());
		actions.put(25, new ClickAtTouchAction());
		actions.put(26, new PointerDownAction());
		
		actions.put(-11, new ListItemTouchActionSecondary());
		actions.put(-10, new ListItemTouchActionPrimary());
		
		actions.put(27, new ResetTouchStateAction());
			
		return actions;
	}
	
	private class TouchHoverAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event, MotionSnapshot snapshot) {
			// Hover is muted for 300 ms after a select or scroll, so a finger that just moved the
			// list does not reselect; Math.abs keeps the check working if the clock steps back.
			if (Math.abs(System.currentTimeMillis()-lastTouchTime)<300) { return; }
			if (isTouchOnSelectedView(event.getRawY())) {
				long now = System.currentTimeMillis();
				// Hovering on the selected row schedules at most one delayed click per 1000 ms, a
				// limit shared with ReportCurrentAction through lastScrollTime.
				if (Math.abs(now - lastScrollTime) > 1000) {
					lastScrollTime = now;
					listView.scheduleDelayedClick();
				}
			} else {
				selectItemAtY(event.getRawY(), false);
			}
		}
	}
		
	private class ReportCurrentAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event, MotionSnapshot snapshot) {
			long now = System.currentTimeMillis();
			if (Math.abs(now - lastScrollTime) > 1000) {
				lastScrollTime = now;
				listView.scheduleDelayedClick();
			}
		}
	}
	
	private class SelectAtTouchAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event, MotionSnapshot snapshot) {
			// Stamped before selecting, so hovers in the next 300 ms are ignored.
			lastTouchTime=System.currentTimeMillis();
			selectItemAtY(event.getRawY(), false);
		}
	}
	
	private class LastItemAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event, MotionSnapshot snapshot) {
			listView.triggerLongClickLater();
		}
	}
	
	private class LongPressAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event, MotionSnapshot snapshot) {
			listView.clearSelectedBackground();
		}
	}
	
	private class ClickAtTouchAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event, MotionSnapshot snapshot) {
			// A tap on the selected row speaks it only while the trigger is armed; any other tap
			// selects the row under the finger instead.
			if (isTouchOnSelectedView(event.getRawY()) && touchTriggerReady) {
				DeviceInfo2.performClickFeedback(listView.getContext());
				Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				try {
					listView.speakSelectedItem();
				} catch (Exception e) {
					e.printStackTrace();
				}
				touchTriggerReady = false;
			} else {
				selectItemAtY(event.getRawY(), false);
			}
			
		}
	}
	
	private class PointerDownAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event, MotionSnapshot snapshot) {
			// In any mode other than 0, moves with |dx| >= |dy| are not scrolled. For example, dx 30
			// and dy 10 is ignored.
			if (CursorMovementConfig.getInstance().getMode() != 0) {
				if (Math.abs(snapshot.getDx()) >= Math.abs(snapshot.getDy())){
					return;
				}
			}
			
			// Stamped so hover stays muted for 300 ms after this scroll; the deltas are truncated
			// to whole pixels.
			lastTouchTime=System.currentTimeMillis();
			listView.scrollByDelta((int)snapshot.getDx(), (int)snapshot.getDy());
		}
	}
	
	private class ResetTouchStateAction implements GestureAction {
		@Override
		public void onTouchActionPerformed(MotionEvent event,
				MotionSnapshot snapshot) {
			touchTriggerReady = true;
		}
	}

	private class ListItemTouchActionSecondary implements GestureAction {

		@Override
		public void onTouchActionPerformed(MotionEvent event,
				MotionSnapshot snapshot) {
			// Both fling codes start a fling using only the snapshot's vertical velocity.
			listView.startFling(snapshot.getYVelocity());
		}
		
	}
	
	private class ListItemTouchActionPrimary implements GestureAction {

		@Override
		public void onTouchActionPerformed(MotionEvent event,
				MotionSnapshot snapshot) {
			listView.startFling(snapshot.getYVelocity());
		}
		
	}
}
