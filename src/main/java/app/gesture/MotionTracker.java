/*
 * Keeps the two most recent touch events of a gesture as private copies, feeds every event to a
 * platform velocity tracker, and turns them into a snapshot of position, per-event offset and
 * velocity. update() shifts the previous copy out, so events must arrive in order. getSample()
 * caches its result until the next update(). reset() takes one last sample before freeing the
 * tracker and both copies, so the final event's sample stays readable after reset.
 */
package app.gesture;

import android.view.MotionEvent;
import android.view.VelocityTracker;

public class MotionTracker {
  private MotionEvent lastEvent;
  private MotionEvent currentEvent;
  private VelocityTracker velocityTracker;
  /**
   * Cleared by update() but kept through reset(), so a caller can still read the gesture's last
   * sample.
   */
  private MotionSnapshot cachedSample;

  private void recycleEvent(MotionEvent event)
  {
    if (event != null)
      event.recycle();
  }

  private void clearVelocityTracker() {
    if (velocityTracker != null) {
      velocityTracker.clear();
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  /**
   * With only one event since the last reset there is no previous event, so dx and dy stay 0.
   */
  private void computeOffset(MotionSnapshot sample)
  {
    if (lastEvent != null) {
      sample.dx = (currentEvent.getX() - lastEvent.getX());
      sample.dy = (currentEvent.getY() - lastEvent.getY());
    }
  }

  private void computeVelocity(MotionSnapshot sample) {
    int pointerId = currentEvent.getPointerId(0);
    // Units of 1000 give velocity in pixels per second, read for the first pointer of the current
    // event.
    velocityTracker.computeCurrentVelocity(1000);
    sample.xVelocity = velocityTracker.getXVelocity(pointerId);
    sample.yVelocity = velocityTracker.getYVelocity(pointerId);
  }

  private void addMovement(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);
  }

  public MotionSnapshot getSample() {
    if (cachedSample == null) {
      MotionSnapshot sample = new MotionSnapshot(currentEvent.getX(), currentEvent.getY());
      computeVelocity(sample);
      computeOffset(sample);
      cachedSample = sample;
    }
    return cachedSample;
  }

  public void reset() {
    if (velocityTracker != null) {
      // Only a gesture that received events has a tracker, so an idle reset leaves the earlier
      // cache as it was.
      getSample();
    }
    clearVelocityTracker();
    recycleEvent(lastEvent);
    lastEvent = null;
    recycleEvent(currentEvent);
    currentEvent = null;
  }

  public void update(MotionEvent event)
  {
    if (event == null) {
      return;
    }
    addMovement(event);
    recycleEvent(lastEvent);
    lastEvent = currentEvent;
    // A copy is kept because the framework may reuse the event it passed in once the listener
    // returns.
    currentEvent = MotionEvent.obtain(event);
    cachedSample = null;
  }

  public static class MotionSnapshot
  {
    private float xVelocity = 0.0F;
    private float yVelocity = 0.0F;
    private float dx = 0.0F;
    private float dy = 0.0F;
    private final float startX;
    private final float startY;

    public float getDy() {
      return dy;
    }

    public float getDx() {
      return dx;
    }

    public float getYVelocity() {
      return yVelocity;
    }

    private MotionSnapshot(float startX, float startY) {
      this.startX = startX;
      this.startY = startY;
    }
  }
}
