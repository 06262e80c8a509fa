package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** One event of a run. */
public record RunEvent(String eventName, String message, Instant timestamp, LogLevel level, Optional<UUID> runId,
    Optional<String> jobName, Optional<String> taskId, Optional<String> invocationId, Optional<String> operationId,
    String phase, String outcome, long durationMillis, Map<String, String> attributes, Optional<FailureInfo> failure) {}
