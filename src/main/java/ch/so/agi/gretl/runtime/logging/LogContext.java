package ch.so.agi.gretl.runtime.logging;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/** What every event and the report of a run carry. */
public record LogContext(String commandId, UUID runId, String jobName, String runtimeVersion,
    Optional<String> deploymentEnvironment, Locale locale, Optional<String> correlationId) {}
