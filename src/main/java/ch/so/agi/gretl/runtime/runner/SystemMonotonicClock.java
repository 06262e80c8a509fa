/*
 * Monotonic clock backed directly by System.nanoTime, exposed as a single enum instance.
 */
package ch.so.agi.gretl.runtime.runner;

/** System.nanoTime. */
public enum SystemMonotonicClock implements MonotonicClock {
  INSTANCE;
  @Override public long nanoTime() { return System.nanoTime(); }
}
