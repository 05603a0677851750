/*
 * Holds a map from gesture codes to actions that a subclass builds once. addHandlersTo copies each
 * entry into a TouchGestureHandler, and attachTo installs this object as that handler's fallback;
 * the two calls are independent.
 */
package com.elvator.common.view;

import android.util.SparseArray;

import app.gesture.TouchGestureHandler;
import app.gesture.TouchGestureHandler.GestureAction;
import app.gesture.TouchGestureHandler.GestureFallback;

abstract class BaseKeyActionDefiner implements GestureFallback {
	private SparseArray<GestureAction> handlers;
	
	public BaseKeyActionDefiner() {
		// Runs inside super construction, before subclass fields are assigned, so createHandlers
		// must not read them.
		handlers = createHandlers();
	}
	
	protected abstract SparseArray<GestureAction> createHandlers();
	
	public void addHandlersTo(TouchGestureHandler hdlr) {
		for (int i=0; i < handlers.size(); ++i) {
			hdlr.registerAction(handlers.keyAt(i), handlers.valueAt(i));
		}
	}
	
	public void attachTo(TouchGestureHandler hdlr) {
		hdlr.setFallbackHandler(this);
	}
}
