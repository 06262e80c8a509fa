/*
 * Tests the logging pipeline end to end. Each test builds a pipeline with the helper below, feeds
 * it script messages and emitted events, closes it, and then checks the JSON-lines event file, the
 * captured console stream and the pipeline's counters. The checks cover secret redaction, sequence
 * numbers and event ids, scope tags, the per-record and per-file byte limits, and console level
 * filtering.
 */
package ch.so.agi.gretl.runtime.logging;

import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.RunEventSink.Scope;
import ch.so.agi.gretl.runtime.runner.SecretRegistry;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingPipelineTest {
  @TempDir Path dir;
  final UUID run = UUID.randomUUID();
  /**
   * Captures the pipeline's console output. The PrintStream is made with autoflush, so the console
   * test can read it as text after close.
   */
  final ByteArrayOutputStream err = new ByteArrayOutputStream();

  /**
   * maxRecord and maxFile are byte limits handed straight to LoggingConfig. level only decides
   * which events reach the console: the console test still finds both of its events in the file.
   */
  LoggingPipeline pipeline(LoggingConfig.Format format, LogLevel level, int maxRecord, long maxFile) throws Exception {
    SecretRegistry secrets = new SecretRegistry();
    // Two secrets where one is a prefix of the other. "before pw42" must become "before
    // [REDACTED]" and not "before [REDACTED]42", so the longer match has to win.
    secrets.register("pw");
    secrets.register("pw42");
    LoggingConfig config = new LoggingConfig(format, level, Map.of(), true, maxRecord, maxFile, Duration.ofHours(1), Duration.ofHours(1));
    LogContext context = new LogContext("c", run, "job", "1", Optional.empty(), Locale.ENGLISH, Optional.empty());
    return new LoggingPipeline(config, context, new Redactor(secrets), new PrintStream(err, true), dir.resolve("e.jsonl"), Clock.systemUTC());
  }

  @SuppressWarnings("unchecked")
  List<Map<String, Object>> events() throws Exception {
    // Each line is parsed as its own JSON object. Numbers come back as Long, which is why the
    // sequence check compares against 1L, 2L, 3L.
    return Files.readAllLines(dir.resolve("e.jsonl")).stream().map(line -> (Map<String, Object>) Json.parse(line)).toList();
  }

  @Test void redactsNumbersAndTagsByScope() throws Exception {
    LoggingPipeline p = pipeline(LoggingConfig.Format.JSON, LogLevel.ERROR, 4096, 1 << 20);
    p.scriptMessage("before pw42");
    // The outer scope carries task and invocation ids with no operation id. The inner scope adds
    // "copy", so events inside it carry all three ids, and events after it closes fall back to the
    // task ids only.
    try (Scope task = p.openScope(new ExecutionIdentity(run, "t", "i"), Optional.empty())) {
      try (Scope op = p.openScope(new ExecutionIdentity(run, "t", "i"), Optional.of("copy"))) {
        p.emit(p.event("x", LogLevel.INFO, "in op", 0, Map.of("k", "a pw b")));
      }
      p.scriptMessage("in task");
    }
    p.close();
    var e = events();
    assertEquals("before [REDACTED]", e.get(0).get("message")); // longest first
    assertEquals(Map.of("k", "a [REDACTED] b"), e.get(1).get("attributes"));
    assertEquals(List.of(1L, 2L, 3L), e.stream().map(m -> m.get("sequence")).toList());
    // The event id joins the run id and the sequence number, so the second event is "<run>:2".
    assertEquals(run + ":2", e.get(1).get("event_id"));
    assertNull(e.get(0).get("task_id"));
    assertEquals(List.of("t", "i", "copy"), List.of(e.get(1).get("task_id"), e.get(1).get("invocation_id"), e.get(1).get("operation_id")));
    assertEquals("t", e.get(2).get("task_id"));
    assertNull(e.get(2).get("operation_id"));
  }

  @Test void cutsRecordsAndDropsPastFileLimit() throws Exception {
    // The record limit is 600 bytes and the file limit is 1500 bytes. "ä" takes two bytes in
    // UTF-8, so 5000 of them make 10000 bytes. The first record is cut to 600 bytes or less and
    // ends in "ä…", with no half character before the marker.
    LoggingPipeline p = pipeline(LoggingConfig.Format.JSON, LogLevel.ERROR, 600, 1500);
    p.scriptMessage("ä".repeat(5000));
    for (int i = 0; i < 5; i++) p.scriptMessage("m" + i);
    p.close();
    var state = p.state();
    var lines = Files.readAllLines(dir.resolve("e.jsonl"));
    assertTrue(lines.get(0).getBytes("UTF-8").length <= 600 && lines.get(0).contains("ä…"));
    assertEquals(1, state.recordsTruncated());
    assertEquals(lines.size(), state.eventsWritten());
    // There are six messages in all. Each one is either written or counted as dropped, and at
    // least one of the short ones no longer fits in the file.
    assertTrue(state.eventsDropped() > 0 && state.eventsWritten() + state.eventsDropped() == 6);
    // The byte counter must match the real file size.
    assertEquals(Files.size(dir.resolve("e.jsonl")), state.eventFileBytes());
  }

  @Test void consoleShowsLevelAndAbove() throws Exception {
    LoggingPipeline p = pipeline(LoggingConfig.Format.TEXT, LogLevel.WARN, 4096, 1 << 20);
    p.scriptMessage("quiet");
    p.emit(p.event("gretl.x", LogLevel.WARN, "loud", 0, Map.of("code", "C")));
    p.close();
    // A console line is one token without spaces, then the level, then the event's "code"
    // attribute and the message. The script message does not appear on the console at WARN.
    assertTrue(err.toString().strip().matches("\\S+ WARN C: loud"), err.toString());
    assertEquals(2, events().size());
  }
}
