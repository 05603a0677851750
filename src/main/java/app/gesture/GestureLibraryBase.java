/*
 * Wraps a GestureStore. Subclasses fill it in load, and recognition and the sequence and
 * orientation settings pass straight to that store.
 */
package app.gesture;

import com.elvator.common.gesture.Gesture;
import com.elvator.common.gesture.GestureStore;
import com.elvator.common.gesture.Prediction;

import java.util.ArrayList;

public abstract class GestureLibraryBase
{
    protected final GestureStore library = new GestureStore();

    protected GestureLibraryBase()
    {

    }

    public abstract boolean load();

    public ArrayList<Prediction> recognize(Gesture gesture)
    {
        return library.recognize(gesture);
    }

    public void setSequenceType(int type)
    {
        library.setSequenceType(type);
    }

    public void setOrientationStyle(int style)
    {
        library.setOrientationStyle(style);
    }
}
