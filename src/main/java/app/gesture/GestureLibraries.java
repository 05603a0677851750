/*
 * Creates gesture libraries whose gestures come from an Android raw resource. The returned library
 * stays empty until load is called, which fills the shared GestureStore.
 */
package app.gesture;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class GestureLibraries
{
    public static GestureLibraryBase fromResource(Context context, int resourceId)
    {
        return new ResourceGestureLibrary(context, resourceId);
    }

    private static class ResourceGestureLibrary extends GestureLibraryBase {
        /**
         * The context is held weakly. Once it has been collected, load reads nothing and returns
         * false.
         */
        private final WeakReference<Context> contextRef;
        private final int resourceId;

        public ResourceGestureLibrary(Context context, int resourceId) {
            super();
            this.contextRef = new WeakReference<Context>(context);
            this.resourceId = resourceId;
        }

        @Override
        public boolean load() {
            final Context context = contextRef.get();
            if (context != null) {
                final InputStream in = context.getResources().openRawResource(resourceId);
                try {
                    this.library.load(in, true);
                    return true;
                } catch (IOException e) {
                	// A read failure is logged with the resource name. load then returns false,
                	// the same result as for a missing context.
                	Log.d("Gestures","Could not load the gesture library from raw resource " +
                            context.getResources().getResourceName(resourceId), e);
                }
            }
            return false;
        }
    }

}
