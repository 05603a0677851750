/*
 * Collects running statistics over long values: count, sum, sum of squares, a failure count,
 * per-bucket counts by power of two, and the last 300 values. Every update holds the instance
 * lock.
 */
package app.util2;

import com.google.common.collect.EvictingQueue;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public final class Histogram {

  private long count;
  private long sum;
  private long sumOfSquares;
  private long failureCount;
  ArrayList<AtomicLong> buckets = new ArrayList<>();
  /**
   * When the 301st value is added, the oldest value is evicted.
   */
  private final Queue<Long> recentValues = EvictingQueue.create(300);


  public Histogram() {
    reset();
  }

  /**
   * Position of the highest set bit: 1 gives 0, 5 (binary 101) gives 2 and 8 gives 3; zero and
   * negative values give -1.
   */
  public static int floorLog2(long value) {
    if (value < 1) {
      return -1;
    }
    long loglog = -1;
    while (value > 0) {
      loglog++;
      value >>= 1;
    }
    return (int) loglog;
  }

  public synchronized void reset() {
    failureCount = 0L;
    count = 0L;
    sum = 0L;
    sumOfSquares = 0L;
    buckets.clear();
    recentValues.clear();
  }

  public void addValue(long value) {
    synchronized(this) {
      count++;
      sum += value;
      // Long arithmetic wraps silently on overflow for very large values.
      sumOfSquares += value * value;

      int bucketIndex = bucketIndex(value);
      // The bucket list grows lazily, padding with zero counters up to the needed index.
      if (buckets.size() < bucketIndex + 1) {
        buckets.ensureCapacity(bucketIndex + 1);
        while (buckets.size() <= bucketIndex) {
          buckets.add(new AtomicLong(0L));
        }
      }
      AtomicLong bucket = buckets.get(bucketIndex);
      // Incremented under the instance lock, so a plain get and set is sufficient here.
      bucket.set(bucket.get() + 1L);

      recentValues.add(value);
    }
  }

  public synchronized void recordFailure() {
    failureCount++;
  }

  /**
   * Shifts by one so that zero and negative values land in bucket 0; 1 goes to bucket 1, 2–3 to
   * bucket 2 and 5 to bucket 3.
   */
  public int bucketIndex(long value) {
    return floorLog2(value) + 1;
  }
}
