/*
 * Collects touch positions into a Gesture. The first addEvent after construction or reset starts a
 * new gesture. Later calls append points until the path length reaches maxLength. build turns the
 * pending points into one stroke.
 */
package app.gesture;

import android.view.MotionEvent;

import com.elvator.common.gesture.Gesture;
import com.elvator.common.gesture.GesturePoint;
import com.elvator.common.gesture.GestureStroke;

import java.util.ArrayList;

public class GestureBuilder
{
    private final float maxLength;
    private final ArrayList<GesturePoint> points;

    private boolean recording;
    private float totalLength;

    private float lastX;
    private float lastY;

    private Gesture gesture;

    public GestureBuilder()
    {
        recording = false;
        maxLength = 2000f;
        points = new ArrayList<GesturePoint>(100);
    }

    public void reset()
    {
        recording = false;
        gesture = null;
        points.clear();
    }

    public void addEvent(MotionEvent event)
    {
        if (!recording)
        {
            recording = true;
            gesture = new Gesture();

            lastX = event.getX();
            lastY = event.getY();

            points.clear();
            points.add(new GesturePoint(lastX, lastY, event.getEventTime()));
            totalLength = 0;
        }
        else if (totalLength < maxLength)
        {
            float x = event.getX();
            float y = event.getY();
            // After build has cleared the points, this makes the first segment of the next stroke
            // count as zero length.
            if (points.isEmpty())
            {
                lastX = x;
                lastY = y;
            }
            float dX = Math.abs(x - lastX);
            float dY = Math.abs(y - lastY);
            // Adds the straight-line step, so a move from (0, 0) to (3, 4) adds 5. The limit is
            // checked before adding, so the last step can take the total past 2000.
            totalLength += (float) Math.sqrt(dX * dX + dY * dY);

            points.add(new GesturePoint(x, y, event.getEventTime()));
            lastX = x;
            lastY = y;
        }
    }

    public Gesture build()
    {
        // recording stays true, so later events form a further stroke of the same gesture. This
        // returns null after reset when no event has arrived since.
        if (points.size() > 0)
        {
            gesture.addStroke(new GestureStroke(points));
            points.clear();
            totalLength = 0;
        }
        return gesture;
    }

    public boolean isRecording()
    {
        return recording;
    }
}
