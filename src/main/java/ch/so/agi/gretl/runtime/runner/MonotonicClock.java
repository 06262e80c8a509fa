package ch.so.agi.gretl.runtime.runner;

/** Source of elapsed time. */
@FunctionalInterface
public interface MonotonicClock {
  long nanoTime();
}
