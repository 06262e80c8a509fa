/*
 * Runs a planned job on the calling thread. It creates a per-run work directory, lets the
 * workspace preparation build the job root, then walks the plan's selected tasks in order,
 * wrapping each action in an event scope and a Context. Once a task has failed, every later task
 * is skipped except finalizers of tasks that actually started, and a cancel skips all remaining
 * tasks. Task results, the first failure and the cancel reason are folded into one JobOutcome
 * status. The run directory is then deleted or kept according to KeepWork, and a run-finished
 * event is emitted.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.Operation;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.logging.Redactor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/** Runs the plan's tasks in order on the calling thread. */
public final class SequentialJobRunner {

  /**
   * Work-directory setup happens before any event is emitted or the control is started. A setup
   * failure therefore throws RunStartException, after removing the half-built directory, without a
   * run-started event.
   */
  public JobOutcome run(JobDefinition definition, ExecutionPlan plan, RunInput input) {
    Instant started = input.clock().instant();
    long runStart = input.monotonicClock().nanoTime();
    Redactor redactor = new Redactor(input.secretRegistry());
    // Each run gets its own directory named by the run id under the work root, so concurrent or
    // repeated runs do not share files.
    Path runDirectory = input.workRoot().resolve(input.runId().toString());
    Path jobRoot;
    try {
      Files.createDirectories(runDirectory);
      jobRoot = input.workspacePreparation().prepare(runDirectory);
    } catch (IOException | RuntimeException exception) {
      delete(runDirectory);
      throw new RunStartException(Messages.format(input.locale(), "run.startFailed", runDirectory, exception.getMessage()), exception);
    }
    RunControl control = input.runControl();
    emit(input, "gretl.run.started", Messages.get(input.locale(), "run.started"), LogLevel.INFO, null, null, "run", "STARTED", 0, null);
    List<JobOutcome.TaskResult> results = new ArrayList<>();
    // Holds the ids of finalizers whose owning task has started. The skip rule after a failure
    // consults this set.
    Set<String> finalizersOfRan = new HashSet<>();
    Optional<String> failedTask = Optional.empty();
    Optional<FailureInfo> firstFailure = Optional.empty();
    boolean interrupted = false;
    // Registers the calling thread with the run control. The finally block below calls finish even
    // if a task throws an error that is not caught here.
    control.start(Thread.currentThread());
    try {
      for (TaskDefinition<?> task : plan.selectedTasks()) {
        Instant taskStarted = input.clock().instant();
        // After a failure only finalizers of tasks that ran still run; a cancel stops everything.
        if (control.isCancelled() || failedTask.isPresent() && !finalizersOfRan.contains(task.id())) {
          results.add(new JobOutcome.TaskResult(task.id(), "SKIPPED", taskStarted, 0, Optional.empty()));
          emit(input, "gretl.task.finished", Messages.format(input.locale(), "task.finished", task.id(), "SKIPPED"), LogLevel.INFO,
              task.id(), null, "task", "SKIPPED", 0, null);
          continue;
        }
        String invocationId = UUID.randomUUID().toString();
        ExecutionIdentity identity = new ExecutionIdentity(input.runId(), task.id(), invocationId);
        // Finalizers are recorded before the action runs, so a task that itself fails still has
        // its finalizers executed later.
        task.finalizedBy().stream().map(TaskRef::id).forEach(finalizersOfRan::add);
        // The scope stays open until the finished event is emitted, so both task events are tied
        // to this invocation's identity.
        try (RunEventSink.Scope scope = input.eventSink().openScope(identity, Optional.empty())) {
          emit(input, "gretl.task.started", Messages.format(input.locale(), "task.started", task.id()), LogLevel.INFO,
              task.id(), invocationId, "task", "STARTED", 0, null);
          long taskStart = input.monotonicClock().nanoTime();
          String outcome = "SUCCEEDED";
          FailureInfo failure = null;
          try {
            task.action().run(new Context(input, control, identity, runDirectory, jobRoot));
          } catch (Exception | LinkageError | AssertionError exception) {
            failure = redacted(FailureInfo.from(exception), redactor);
            // A task that throws after a cancel was requested counts as CANCELLED, not FAILED, and
            // never becomes the run's failedTask.
            outcome = control.isCancelled() ? "CANCELLED" : "FAILED";
          }
          // Clears the interrupt flag so it does not leak into the next task, but remembers it for
          // the caller.
          interrupted |= Thread.interrupted();
          // Only the first FAILED task is kept. Later failures among the finalizers appear only in
          // their own TaskResult.
          if (outcome.equals("FAILED") && failedTask.isEmpty()) { failedTask = Optional.of(task.id()); firstFailure = Optional.of(failure); }
          // Truncating division, for example 2_999_999 ns gives 2 ms.
          long millis = (input.monotonicClock().nanoTime() - taskStart) / 1_000_000;
          results.add(new JobOutcome.TaskResult(task.id(), outcome, taskStarted, millis, Optional.ofNullable(failure)));
          emit(input, "gretl.task.finished", Messages.format(input.locale(), "task.finished", task.id(), outcome),
              failure == null ? LogLevel.INFO : LogLevel.ERROR, task.id(), invocationId, "task", outcome, millis, failure);
        }
      }
    } finally {
      control.finish();
    }
    Optional<CancelReason> cancel = control.cancelReason();
    // A cancel reason wins over any failure: TIMEOUT maps to TIMED_OUT and any other reason to
    // CANCELLED. Without a cancel, FAILED applies if any task failed, otherwise SUCCEEDED.
    JobOutcome.Status status = cancel.isPresent()
        ? (cancel.get() == CancelReason.TIMEOUT ? JobOutcome.Status.TIMED_OUT : JobOutcome.Status.CANCELLED)
        : failedTask.isPresent() ? JobOutcome.Status.FAILED : JobOutcome.Status.SUCCEEDED;
    // NEVER always deletes. ON_FAILURE deletes only after SUCCEEDED, so cancelled or timed-out
    // runs keep their files. Any other KeepWork value keeps the directory.
    if (input.keepWork() == KeepWork.NEVER || input.keepWork() == KeepWork.ON_FAILURE && status == JobOutcome.Status.SUCCEEDED) delete(runDirectory);
    emit(input, "gretl.run.finished", Messages.format(input.locale(), "run.finished", status), status == JobOutcome.Status.SUCCEEDED ? LogLevel.INFO : LogLevel.ERROR,
        null, null, "run", status.name(), (input.monotonicClock().nanoTime() - runStart) / 1_000_000, firstFailure.orElse(null));
    // The caller sees an interrupt that reached a task, as if the runner had not cleared it.
    if (interrupted) Thread.currentThread().interrupt();
    return new JobOutcome(status, results, failedTask, firstFailure, started, input.clock().instant());
  }

  /**
   * Only the message passes through the redactor; the type and code are copied unchanged.
   */
  private static FailureInfo redacted(FailureInfo failure, Redactor redactor) {
    return new FailureInfo(failure.type(), redactor.redact(failure.message()), failure.code());
  }

  /**
   * Null task or invocation ids become empty Optionals, which is how run-level events differ from
   * task events. Each event is stamped with the current wall-clock time.
   */
  private static void emit(RunInput input, String name, String message, LogLevel level, String taskId, String invocationId,
      String phase, String outcome, long millis, FailureInfo failure) {
    input.eventSink().emit(new RunEvent(name, message, input.clock().instant(), level, Optional.of(input.runId()),
        Optional.ofNullable(input.jobName()), Optional.ofNullable(taskId), Optional.ofNullable(invocationId), Optional.empty(),
        phase, outcome, millis, Map.of(), Optional.ofNullable(failure)));
  }

  /**
   * Reverse ordering puts deeper paths before their parents, so files and subdirectories are
   * removed before the directory holding them. Collecting with toList finishes the walk before any
   * deletion starts.
   */
  private static void delete(Path directory) {
    if (!Files.exists(directory)) return;
    try (Stream<Path> paths = Files.walk(directory)) {
      for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
    } catch (IOException | RuntimeException ignored) {
      // A directory that cannot be removed stays behind; the run's outcome does not change.
    }
  }

  /** The task context of one task execution. */
  private record Context(RunInput input, RunControl control, ExecutionIdentity identity, Path workDir, Path jobRoot) implements TaskContext {
    /**
     * Returns whatever the parameter values map yields for the name, with no default applied here.
     */
    @Override public Object param(String name) { return input.parameters().values().get(name); }
    @Override public String secret(String alias) { return input.secretResolver().resolve(alias); }
    /**
     * An alias with no configured section yields an empty map rather than null.
     */
    @Override public Map<String, Object> taskConfig(String alias) { return input.taskConfig().getOrDefault(alias, Map.of()); }
    @Override public String taskId() { return identity.taskId(); }
    @Override public boolean isCancelled() { return control.isCancelled(); }
    /**
     * Opens a nested scope tagged with the operation id so events raised during the operation are
     * attributed to it. The operation receives this same context, so it can read params and
     * secrets or nest further operations.
     */
    @Override public <Q, R> R execute(Operation<Q, R> operation, Q request) throws Exception {
      try (RunEventSink.Scope scope = input.eventSink().openScope(identity, Optional.of(operation.id()))) {
        return operation.execute(request, this);
      }
    }
  }
}
