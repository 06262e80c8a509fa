package ch.so.agi.gretl.runtime.runner;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** Result of a run: status, per-task results and the first failure. */
public record JobOutcome(Status status, List<TaskResult> tasks, Optional<String> failedTask, Optional<FailureInfo> failure,
    Instant started, Instant finished) {

  public enum Status {
    SUCCEEDED(0), FAILED(1), TIMED_OUT(3), CANCELLED(4);
    private final int exitCode;
    Status(int exitCode) { this.exitCode = exitCode; }
  }

  /** outcome: SUCCEEDED, FAILED, SKIPPED or CANCELLED. */
  public record TaskResult(String taskId, String outcome, Instant started, long durationMillis, Optional<FailureInfo> failure) {}

  public JobOutcome { tasks = List.copyOf(tasks); }

  public int exitCode() { return status.exitCode; }
}
