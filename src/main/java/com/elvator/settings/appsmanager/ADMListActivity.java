/*
 * Base list screen that forwards list gestures and selection events to three overridable hooks, so
 * subclasses override onCancel, onSelectionChanged or onSecondaryAction instead of registering
 * listeners themselves. All the wiring happens in onCreate, so a subclass must call super.onCreate
 * before it relies on the hooks.
 */
package com.elvator.settings.appsmanager;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.view.CommonListView;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

public abstract class ADMListActivity extends ListTouchFormActivity 
{
	private SpeechManager settings;
	
	// Hooks for subclasses; the defaults do nothing.
    protected void onCancel()
	{
	}
	
    protected void onSelectionChanged()
	{
	}
	
    protected void onSecondaryAction()
	{
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Runs first because the registrations below use the inherited mListView.
    	super.onCreate(savedInstanceState);
    	
    	settings = SpeechManager.getInstance();
    	
	    // Touch action 4 goes to onSecondaryAction and action 3 to onCancel; the event and
	    // snapshot are not passed on.
	    mListView.setTouchAction(4, new TouchGestureHandler.GestureAction()
		{
			@Override
			public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot record)
			{
				onSecondaryAction();
			}
		});

	    mListView.setTouchAction(3, new TouchGestureHandler.GestureAction()
		{
			@Override
			public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot record)
			{
		    	onCancel();
			}
		});
	    
    	// Only selection is forwarded, without position or view, and deselection is ignored.
    	mListView.setOnSelectionStateListener(new CommonListView.SelectionStateListener() 
		{
			@Override
			public void onItemSelected(CommonListView view, int position, View selectedView, boolean fromSwitch) 
			{
				onSelectionChanged();
			}

			@Override
			public void onItemDeselected(CommonListView view, int position, View selectedView, boolean fromSwitch) {
			}
		});

    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
