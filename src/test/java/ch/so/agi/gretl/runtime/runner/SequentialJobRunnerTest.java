/*
 * Runs small jobs through the sequential runner and records every run event in memory. The tests
 * then check task outcomes and their order, exit codes, the redaction of a resolved secret in
 * failure messages, cancellation on timeout, and whether the run's work directory is kept or
 * removed.
 */
package ch.so.agi.gretl.runtime.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.TaskRef;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequentialJobRunnerTest {
  @TempDir Path work;
  private final List<RunEvent> events = new ArrayList<>();
  private final SecretRegistry secrets = new SecretRegistry();

  /**
   * Tasks built here have an empty description and no "after" relations.
   */
  private static TaskDefinition<?> task(int index, String id, List<String> dependsOn, List<String> finalizedBy, TaskDefinition.Action<?> action) {
    return new TaskDefinition<>(id, "", dependsOn.stream().map(TaskRef::new).toList(), finalizedBy.stream().map(TaskRef::new).toList(), List.of(), index, action);
  }

  /**
   * The run id is fixed at new UUID(0, 1), so the run directory is always work/<that id>. The
   * secret resolver registers "s3cret" only when a task asks for a secret, so redaction can only
   * learn the value at that moment. The event sink's scopes do nothing.
   */
  private JobOutcome run(KeepWork keepWork, Optional<Duration> timeout, String target, TaskDefinition<?>... tasks) {
    JobDefinition job = new JobDefinition(List.of(), List.of(), List.of(tasks));
    return new SequentialJobRunner().run(job, new ExecutionPlanner().plan(job, List.of(target)), RunInput.builder()
        .parameters(new ResolvedParameters(Map.of(), List.of())).jobRoot(work).workRoot(work).jobName("job")
        .runId(new UUID(0, 1)).keepWork(keepWork).secretRegistry(secrets).secretResolver(alias -> { secrets.register("s3cret"); return "s3cret"; })
        .runControl(new RunControl(SystemMonotonicClock.INSTANCE, timeout))
        .eventSink(new RunEventSink() {
          @Override public void emit(RunEvent event) { events.add(event); }
          @Override public Scope openScope(ExecutionIdentity identity, Optional<String> operationId) { return () -> { }; }
        }).build());
  }

  private List<String> finished() {
    // Formats each task-finished event as "id=OUTCOME". orElseThrow relies on these events
    // carrying a task id.
    return events.stream().filter(e -> e.eventName().equals("gretl.task.finished")).map(e -> e.taskId().orElseThrow() + "=" + e.outcome()).toList();
  }

  @Test
  void failureSkipsTheRestButFinalizersOfTasksThatRanRunAndSecretsAreRedacted() {
    // Trace: last depends on broken, which depends on first. broken throws, so last is SKIPPED.
    // cleanup still runs because it finalizes first, which did run, and the job exits with code 1.
    JobOutcome outcome = run(KeepWork.ON_FAILURE, Optional.empty(), "last",
        task(0, "first", List.of(), List.of("cleanup"), context -> null),
        task(1, "broken", List.of("first"), List.of(), context -> { throw new IllegalStateException("pw=" + context.secret("db")); }),
        task(2, "last", List.of("broken"), List.of(), context -> null),
        task(3, "cleanup", List.of(), List.of(), context -> null));
    assertEquals(1, outcome.exitCode());
    assertEquals(List.of("first=SUCCEEDED", "broken=FAILED", "last=SKIPPED", "cleanup=SUCCEEDED"), finished());
    assertEquals("pw=[REDACTED]", outcome.failure().orElseThrow().message());
    assertEquals(Optional.of("broken"), outcome.failedTask());
    assertEquals("gretl.run.finished", events.getLast().eventName());
    // With KeepWork.ON_FAILURE, the run directory stays after a failed run.
    assertTrue(Files.isDirectory(work.resolve(new UUID(0, 1).toString())), "kept on failure");
  }

  @Test
  void timeoutInterruptsTheRunningTaskAndRemovesTheRunDirectory() {
    long start = System.nanoTime();
    // A 300 ms timeout against a task that sleeps 20 s. The sleep is interrupted, so the task ends
    // CANCELLED, the exit code is 3, and the elapsed time stays under 10 s.
    JobOutcome outcome = run(KeepWork.ON_FAILURE, Optional.of(Duration.ofMillis(300)), "after",
        task(0, "sleep", List.of(), List.of(), context -> { Thread.sleep(20_000); return null; }),
        task(1, "after", List.of("sleep"), List.of(), context -> null));
    assertEquals(3, outcome.exitCode());
    assertEquals(List.of("sleep=CANCELLED", "after=SKIPPED"), finished());
    assertTrue(System.nanoTime() - start < 10_000_000_000L);
    // A second, successful run reuses the same run id with KeepWork.NEVER. It exits 0 and leaves
    // no run directory behind.
    assertEquals(0, run(KeepWork.NEVER, Optional.empty(), "ok", task(0, "ok", List.of(), List.of(), c -> null)).exitCode());
    assertFalse(Files.exists(work.resolve(new UUID(0, 1).toString())));
  }
}
