/*
 * A Handler base that holds its owner only through a weak reference, so queued messages do not
 * keep the owner alive. Each message is passed to the subclass together with the owner and is
 * dropped once the owner has been collected.
 */
package com.elvator.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> mParentRef;

    public WeakHandler(T parent) {
        mParentRef = new WeakReference<T>(parent);
    }

    protected T getParent() {
        return mParentRef.get();
    }

    @Override
    public final void handleMessage(Message msg) {
        T parent = getParent();
        if (parent == null) {
            return;
        }
        handleMessage(msg, parent);
    }

    /**
     * Runs on the handler's looper with a parent that is never null.
     */
    protected abstract void handleMessage(Message msg, T parent);

    public WeakHandler(T parent, Looper looper) {
        super(looper);
        mParentRef = new WeakReference<T>(parent);
    }
}
