/*
 * Turns run events into JSON records and routes them to the console and an event file. emit and
 * the timer tasks all go through the synchronized write. It redacts texts, fills ids from the
 * calling thread's innermost scope, assigns a sequence number and shrinks oversized records, then
 * prints and appends. Scopes form a per-thread stack through the current ThreadLocal; task scopes
 * also start periodic heartbeat and progress events on one shared daemon thread. state reads the
 * counters under the same lock, and close stops the timers and the file.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.RunEvent;
import ch.so.agi.gretl.runtime.runner.RunEventSink;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Redacts, tags, numbers and cuts the run's events; writes those at or above the level to the console
 * and all to the event file (JSON lines) up to its size limit. Thread-safe.
 */
public final class LoggingPipeline implements RunEventSink {
  private final LoggingConfig config;
  private final LogContext context;
  private final Redactor redactor;
  private final PrintStream err;
  private final Path eventFile;
  private final Clock clock;
  private final TextFormatter formatter;
  /**
   * One daemon thread serves the timers of all scopes, so it does not keep the JVM alive.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "gretl-log-timer");
    thread.setDaemon(true);
    return thread;
  });
  private final Frame none = new Frame(null, Optional.empty(), Optional.empty(), Optional.empty());
  /**
   * Each thread starts with the empty frame none, so events outside any scope carry no task,
   * invocation or operation ids.
   */
  private final ThreadLocal<Frame> current = ThreadLocal.withInitial(() -> none);
  private OutputStream out;
  /**
   * Guarded by the pipeline's monitor: write, state and close are synchronized.
   */
  private long sequence, written, dropped, truncated, fileBytes;

  public LoggingPipeline(LoggingConfig config, LogContext context, Redactor redactor, PrintStream err, Path eventFile,
      Clock clock) throws IOException {
    this.config = config; this.context = context; this.redactor = redactor; this.err = err; this.eventFile = eventFile;
    this.clock = clock;
    formatter = new TextFormatter(context.locale());
    // A FileOutputStream, unlike a channel, is not closed by an interrupt of the writing thread (cancel, timeout).
    out = eventFile == null ? null : new FileOutputStream(eventFile.toFile());
  }

  @Override public void emit(RunEvent event) { write(event, current.get()); }

  public void scriptMessage(String message) { emit(event("gretl.script.message", LogLevel.INFO, message, 0, Map.of())); }

  /** An event of now without ids: the scope of the emitting thread tags it. */
  RunEvent event(String name, LogLevel level, String message, long millis, Map<String, String> attributes) {
    return new RunEvent(name, message, clock.instant(), level, Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), null, null, millis, attributes, Optional.empty());
  }

  /** A scope without operation id is a task scope: it runs the heartbeat and progress timers until closed. */
  @Override public Scope openScope(ExecutionIdentity identity, Optional<String> operationId) {
    // The new frame links to the thread's current one and replaces it; closing it restores the
    // parent.
    Frame frame = new Frame(current.get(), Optional.ofNullable(identity.taskId()),
        Optional.ofNullable(identity.invocationId()), operationId);
    current.set(frame);
    if (operationId.isEmpty()) {
      // Progress measures time from this scope's opening, not from the run's start.
      long start = System.nanoTime();
      // Heartbeats are written with the none frame, so they carry no scope ids.
      every(config.heartbeatInterval(), frame, () -> write(event("gretl.run.heartbeat", LogLevel.DEBUG,
          Messages.get(context.locale(), "log.heartbeat"), 0, Map.of()), none));
      every(config.progressInterval(), frame, () -> {
        long millis = (System.nanoTime() - start) / 1_000_000;
        // Whole seconds by integer division: after 25300 ms the message gets 25 and duration_ms
        // gets 25300.
        write(event("gretl.task.progress", LogLevel.INFO, Messages.format(context.locale(), "log.progress", millis / 1000),
            millis, Map.of()), frame);
      });
    }
    return frame;
  }

  private void every(Duration interval, Frame frame, Runnable action) {
    long nanos = interval.toNanos();
    // The first run comes after one interval, then every interval; open is read under the pipeline
    // lock, so once close has cleared it no further timer event is written for this frame.
    frame.timers.add(timer.scheduleAtFixedRate(() -> {
      synchronized (this) { if (frame.open) action.run(); }
    }, nanos, nanos, TimeUnit.NANOSECONDS));
  }

  private synchronized void write(RunEvent event, Frame frame) {
    // Every event is numbered, including ones below the console level, so the file's sequence has
    // no gaps until dropping starts.
    long number = ++sequence;
    List<StringBuilder> texts = new ArrayList<>();
    // Redacts each text and records its builder so fit can shorten it in place later; null stays
    // null.
    Function<String, StringBuilder> text = value -> {
      if (value == null) return null;
      StringBuilder builder = new StringBuilder(redactor.redact(value));
      texts.add(builder);
      return builder;
    };
    StringBuilder message = text.apply(event.message());
    Map<String, Object> attributes = new LinkedHashMap<>();
    event.attributes().forEach((key, value) -> attributes.put(key, text.apply(value)));
    Map<String, Object> failure = event.failure().map(f -> {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put("type", f.type()); map.put("message", text.apply(f.message())); map.put("code", f.code());
      return map;
    }).orElse(null);
    // Ids set on the event win; the frame's ids only fill the gaps.
    Optional<String> task = event.taskId().or(() -> frame.task);
    // Json.write writes a StringBuilder as a string, so cutting one cuts the record.
    Map<String, Object> record = new LinkedHashMap<>();
    record.put("schema_version", 1); record.put("timestamp", event.timestamp()); record.put("sequence", number);
    record.put("event_id", context.runId() + ":" + number); record.put("level", event.level());
    record.put("event_name", event.eventName()); record.put("message", message);
    record.put("command_id", context.commandId()); record.put("run_id", context.runId());
    record.put("job_name", context.jobName()); record.put("task_id", task.orElse(null));
    record.put("invocation_id", event.invocationId().or(() -> frame.invocation).orElse(null));
    record.put("operation_id", event.operationId().or(() -> frame.operation).orElse(null));
    record.put("phase", event.phase()); record.put("outcome", event.outcome()); record.put("duration_ms", event.durationMillis());
    record.put("attributes", attributes); record.put("failure", failure);
    record.put("runtime_version", context.runtimeVersion());
    record.put("deployment_environment", context.deploymentEnvironment().orElse(null));
    record.put("correlation_id", context.correlationId().orElse(null));
    String line = fit(record, texts);
    // Only the console is filtered by level; the file below gets every event.
    if (event.level().compareTo(config.level()) >= 0) {
      // The console name prefers a code attribute, then the failure code, then the event name.
      String name = Optional.ofNullable(event.attributes().get("code")).or(() -> event.failure().map(FailureInfo::code))
          .orElse(event.eventName());
      err.println(config.format() == LoggingConfig.Format.JSON ? line
          : formatter.line(event.timestamp(), event.level(), name, task.orElse(null),
              message + (failure == null ? "" : ": " + failure.get("message")), Map.of()));
    }
    if (out == null) return;
    // Size is counted in UTF-8 bytes including the newline, exactly what gets written.
    byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
    // Once one event is dropped, all later ones are too, so the file holds an unbroken prefix.
    if (dropped == 0 && fileBytes + bytes.length <= config.maxEventFileBytes()) {
      try {
        out.write(bytes);
        written++; fileBytes += bytes.length;
        return;
      } catch (IOException failed) { /* counted as dropped */ }
    }
    // Reached when the size limit would be exceeded, the write failed, or an earlier event was
    // already dropped.
    dropped++;
  }

  /** Cuts texts (message, attribute values, failure message), longest first, just enough to fit; other fields stay whole. */
  private String fit(Map<String, Object> record, List<StringBuilder> texts) {
    // The first attempt writes the record unchanged; truncated counts only records that needed
    // cutting.
    String line = Json.write(record);
    if (fits(line)) return line;
    truncated++;
    // Longest first: once an empty builder is reached, all that follow are empty too, so the loop
    // stops there.
    texts.sort(Comparator.comparingInt(StringBuilder::length).reversed());
    for (StringBuilder text : texts) {
      if (text.isEmpty()) break;
      String whole = text.toString();
      // Binary search for the longest prefix that fits: for a 10-char text keep 5 is tried first,
      // then 7 or 2, ending at the largest fitting count or 0.
      int low = 0, high = whole.length() - 1;
      while (low < high) {
        int middle = (low + high + 1) >>> 1;
        if (fits(cut(record, text, whole, middle))) low = middle; else high = middle - 1;
      }
      // If even an empty prefix leaves the record too long, this text stays as just the ellipsis
      // and the next-longest text is cut as well.
      if (fits(line = cut(record, text, whole, low))) break;
    }
    return line;
  }

  private static String cut(Map<String, Object> record, StringBuilder text, String whole, int keep) {
    text.setLength(0);
    // A keep that ends on a high surrogate drops it, so no half pair is written; the ellipsis
    // marks every cut.
    text.append(whole, 0, keep > 0 && Character.isHighSurrogate(whole.charAt(keep - 1)) ? keep - 1 : keep).append('…');
    return Json.write(record);
  }

  private boolean fits(String line) { return line.getBytes(StandardCharsets.UTF_8).length <= config.maxRecordBytes(); }

  public synchronized LoggingState state() { return new LoggingState(written, dropped, truncated, eventFile, fileBytes); }

  public synchronized void close() {
    // shutdownNow cancels all pending heartbeat and progress tasks; later events still reach the
    // console but, with out null, skip the file uncounted.
    timer.shutdownNow();
    if (out == null) return;
    try { out.close(); } catch (IOException ignored) { /* all written bytes are counted already */ }
    out = null;
  }

  /** A scope on its thread's stack; it tags the thread's events with the innermost ids. */
  private final class Frame implements Scope {
    final Frame parent;
    final Optional<String> task, invocation, operation;
    final List<Future<?>> timers = new ArrayList<>();
    boolean open = true;

    Frame(Frame parent, Optional<String> task, Optional<String> invocation, Optional<String> operation) {
      this.parent = parent; this.task = task; this.invocation = invocation; this.operation = operation;
    }

    /**
     * open is cleared under the pipeline lock before cancelling, so a timer task already waiting
     * on that lock sees the closed frame; the ThreadLocal reset acts on the calling thread, so a
     * scope must be closed on the thread that opened it.
     */
    @Override public void close() {
      synchronized (LoggingPipeline.this) { open = false; }
      timers.forEach(future -> future.cancel(false));
      current.set(parent);
    }
  }
}
