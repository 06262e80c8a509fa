package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.runtime.logging.Json;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.JobOutcome;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The short summary that a container platform shows after the run; at most 4096 bytes. */
final class TerminationMessage {
  private static final int MAX_BYTES = 4096;

  private TerminationMessage() {}

  /** The message (redacted by the runner) is cut to fit. */
  static void write(Path file, JobOutcome outcome, int exitCode) throws IOException {
    String message = outcome.failure().map(FailureInfo::message)
        .map(text -> text.length() > MAX_BYTES ? text.substring(0, MAX_BYTES) : text).orElse(null);
    Map<String, Object> summary = new LinkedHashMap<>();
    summary.put("outcome", outcome.status());
    summary.put("exit_code", exitCode);
    summary.put("failed_task", outcome.failedTask().orElse(null));
    summary.put("message", message);
    byte[] bytes = Json.write(summary).getBytes(StandardCharsets.UTF_8);
    // A char takes 1 to 6 bytes in JSON, so dropping a sixth of the excess in chars never cuts too much.
    for (int keep = message == null ? 0 : message.length(); bytes.length > MAX_BYTES && keep > 0; ) {
      keep -= (bytes.length - MAX_BYTES + 5) / 6;
      if (keep > 0 && Character.isHighSurrogate(message.charAt(keep - 1))) keep--;
      summary.put("message", message.substring(0, Math.max(0, keep)));
      bytes = Json.write(summary).getBytes(StandardCharsets.UTF_8);
    }
    Files.write(file, bytes);
  }
}
