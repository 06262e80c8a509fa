/*
 * Builds the run report as nested ordered maps from the log context, the job outcome, the
 * execution plan and the logging counts. It writes Json.write's text plus a newline to a temporary
 * file beside the target, then moves that file over the target. Every leaf value that is not a
 * number, map or list goes through the Redactor, so registered secret values are replaced in each
 * text field. LinkedHashMap keeps insertion order, which fixes the key order the maps are built
 * with.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.JobOutcome;
import ch.so.agi.gretl.runtime.runner.TaskDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Writes the run report: one JSON object, every text redacted, moved into place atomically. */
public final class RunReportWriter {
  private final Redactor redactor;

  public RunReportWriter(Redactor redactor) { this.redactor = redactor; }

  public void write(RunReportInput input, Path target) throws IOException {
    LogContext context = input.context();
    JobOutcome outcome = input.outcome();
    LoggingState logging = input.logging();
    List<Object> tasks = new ArrayList<>();
    // There is one entry per planned task, in plan order; a task with no result in the outcome
    // gets only task_id and a null outcome.
    for (TaskDefinition<?> task : input.plan().selectedTasks()) {
      // A linear search; if the outcome holds several results for one id, the first one wins.
      JobOutcome.TaskResult result = outcome.tasks().stream().filter(r -> r.taskId().equals(task.id())).findFirst().orElse(null);
      tasks.add(result == null ? map("task_id", task.id(), "outcome", null) : map("task_id", task.id(), "outcome",
          result.outcome(), "started", result.started(), "duration_ms", result.durationMillis(), "failure", failure(result.failure())));
    }
    Map<String, Object> report = map("schema_version", 1, "run_id", context.runId(), "command_id", context.commandId(),
        "job_name", context.jobName(), "job_file", input.jobFile(), "source_sha256", input.sourceSha256(),
        "operation_inventory_sha256", input.operationInventorySha256(), "revision", input.revision().orElse(null),
        "runtime_version", context.runtimeVersion(), "deployment_environment", input.deploymentEnvironment().orElse(null),
        "correlation_id", context.correlationId().orElse(null), "command_started", input.commandStarted(),
        "started", outcome.started(), "finished", outcome.finished(), "outcome", outcome.status(),
        "exit_code", outcome.exitCode(), "failed_task", outcome.failedTask().orElse(null), "failure", failure(outcome.failure()),
        "requested_targets", input.plan().requestedTargets(), "tasks", tasks,
        "logging", map("events_written", logging.eventsWritten(), "events_dropped", logging.eventsDropped(),
            "records_truncated", logging.recordsTruncated(), "event_file", logging.eventFile(),
            "event_file_bytes", logging.eventFileBytes()));
    // The temp file is created in the target's own directory so the move stays on one file system,
    // which ATOMIC_MOVE needs. toAbsolutePath keeps getParent from being null for a bare file
    // name.
    Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), target.getFileName() + ".", ".tmp");
    try {
      Files.writeString(temp, Json.write(report) + "\n");
      // Readers see either the old report or the complete new one, not a half-written file.
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temp file is gone and this does nothing; after a failed write
      // or move it removes the leftover file.
      Files.deleteIfExists(temp);
    }
  }

  /**
   * An empty Optional becomes a JSON null rather than an empty object.
   */
  private Map<String, Object> failure(Optional<FailureInfo> failure) {
    return failure.map(f -> map("type", f.type(), "message", f.message(), "code", f.code())).orElse(null);
  }

  /** Pairs of key and value; values other than numbers, maps and lists become redacted text. */
  private Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    // Arguments must alternate a String key and a value; keys at even positions are cast to
    // String.
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], clean(pairs[i + 1]));
    return map;
  }

  private Object clean(Object value) {
    return switch (value) {
      case null -> null;
      case Number number -> number;
      // Maps pass unchanged because each map passed here comes from map() and is already cleaned;
      // lists are cleaned element by element.
      case Map<?, ?> map -> map;
      case List<?> list -> list.stream().map(this::clean).toList();
      // Everything else, such as Instant, Path, UUID, enum or Boolean values, is written as its
      // toString text with secrets replaced.
      default -> redactor.redact(value.toString());
    };
  }
}
