package app.gesture;

import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Owns copies of the current and previous events and recycles them itself.
 */
public class MotionTracker {
  private MotionEvent lastEvent;
  private MotionEvent currentEvent;
  private VelocityTracker velocityTracker;
  private MotionSnapshot cachedSample;

  private void recycleEvent(MotionEvent paramMotionEvent)
  {
    if (paramMotionEvent != null)
      paramMotionEvent.recycle();
  }

  private void clearVelocityTracker() {
    if (velocityTracker != null) {
      velocityTracker.clear();
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  private void computeOffset(MotionSnapshot paramSample)
  {
    if (lastEvent != null) {
      paramSample.dx = (currentEvent.getX() - lastEvent.getX());
      paramSample.dy = (currentEvent.getY() - lastEvent.getY());
    }
  }

  private void computeVelocity(MotionSnapshot paramSample) {
    int m = currentEvent.getPointerId(0);
    velocityTracker.computeCurrentVelocity(1000);
    paramSample.xVelocity = velocityTracker.getXVelocity(m);
    paramSample.yVelocity = velocityTracker.getYVelocity(m);
  }

  private void addMovement(MotionEvent paramMotionEvent) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(paramMotionEvent);
  }

  /**
   * Built lazily and cached until the next update; needs at least one update since creation.
   * Velocity is in pixels per second, and dx and dy stay 0 after a single event.
   */
  public MotionSnapshot getSample() {
    if (cachedSample == null) {
      MotionSnapshot localSample = new MotionSnapshot(currentEvent.getX(), currentEvent.getY());
      computeVelocity(localSample);
      computeOffset(localSample);
      cachedSample = localSample;
    }
    return cachedSample;
  }

  public void reset() {
    if (velocityTracker != null) {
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
    // The event is copied, so the caller may recycle its own event.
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

    private MotionSnapshot(float paramFloat1, float paramFloat2) {
      startX = paramFloat1;
      startY = paramFloat2;
    }
  }
}
