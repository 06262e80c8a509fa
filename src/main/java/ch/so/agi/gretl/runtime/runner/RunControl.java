package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.CancelReason;

import java.time.Duration;
import java.util.Optional;

/** Cancellation of a run: by request or when the timeout passes; interrupts the running task. */
public final class RunControl {
  private static final Duration COMPLETION_GRACE = Duration.ofSeconds(30);
  private final MonotonicClock clock;
  private final Optional<Duration> timeout;
  private final long created;
  private CancelReason reason;
  private long cancelledAt;
  private Thread worker;
  private Thread timer;

  /** Grace period for a cancelled run to finish. */
  @FunctionalInterface
  public interface CompletionBudget {
    /** Empty once the grace period is used up. */
    Optional<Duration> remaining();
  }

  public RunControl(MonotonicClock clock, Optional<Duration> timeout) {
    this.clock = clock; this.timeout = timeout; this.created = clock.nanoTime();
  }

  /** The first reason wins; the running task's thread is interrupted. */
  public synchronized void requestCancel(CancelReason cancelReason) {
    if (reason != null) return;
    reason = cancelReason;
    cancelledAt = clock.nanoTime();
    if (worker != null) worker.interrupt();
  }

  /** The timeout watch started by {@link #start} requests TIMEOUT when the timeout passes. */
  synchronized Optional<CancelReason> cancelReason() { return Optional.ofNullable(reason); }

  boolean isCancelled() { return cancelReason().isPresent(); }

  public CompletionBudget completionBudget() {
    return () -> {
      synchronized (this) {
        long left = COMPLETION_GRACE.toNanos() - (reason == null ? 0 : clock.nanoTime() - cancelledAt);
        return left > 0 ? Optional.of(Duration.ofNanos(left)) : Optional.empty();
      }
    };
  }

  /** Binds the run to its thread and starts the timeout watch. */
  synchronized void start(Thread runThread) {
    worker = runThread;
    timeout.ifPresent(limit -> {
      timer = Thread.ofPlatform().daemon().name("gretl-timeout").start(() -> {
        try {
          long left;
          while ((left = limit.toNanos() - (clock.nanoTime() - created)) > 0) Thread.sleep(Duration.ofNanos(left));
          requestCancel(CancelReason.TIMEOUT);
        } catch (InterruptedException stopped) {
          // The run ended first.
        }
      });
    });
  }

  synchronized void finish() {
    worker = null;
    if (timer != null) timer.interrupt();
  }
}
