/*
 * Holds a run's logging settings, enforcing in the constructor that sizes and intervals are
 * positive and that the library-level map is an unmodifiable copy; defaults and withOverrides
 * build their instances through the same checks.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Duration;
import java.util.Map;

/** Validated logging settings of a run. */
public record LoggingConfig(Format format, LogLevel level, Map<String, LogLevel> libraryLevels, boolean eventFile,
    int maxRecordBytes, long maxEventFileBytes, Duration progressInterval, Duration heartbeatInterval) {

  public enum Format { TEXT, JSON }

  public LoggingConfig {
    libraryLevels = Map.copyOf(libraryLevels);
    // Zero is rejected along with negatives, for both byte limits and both intervals.
    if (maxRecordBytes <= 0 || maxEventFileBytes <= 0) throw new IllegalArgumentException("sizes must be positive");
    if (progressInterval.isZero() || progressInterval.isNegative() || heartbeatInterval.isZero() || heartbeatInterval.isNegative())
      throw new IllegalArgumentException("intervals must be positive");
  }

  public static LoggingConfig defaults() {
    // 64 KiB per record, 64 MiB for the event file, progress every 10 s and a heartbeat every 30
    // s.
    return new LoggingConfig(Format.TEXT, LogLevel.INFO, Map.of(), true, 64 * 1024, 64L * 1024 * 1024,
        Duration.ofSeconds(10), Duration.ofSeconds(30));
  }

  /** Null keeps the current value. */
  public LoggingConfig withOverrides(Format formatOverride, LogLevel levelOverride) {
    return new LoggingConfig(formatOverride == null ? format : formatOverride, levelOverride == null ? level : levelOverride,
        libraryLevels, eventFile, maxRecordBytes, maxEventFileBytes, progressInterval, heartbeatInterval);
  }
}
