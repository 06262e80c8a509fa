package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.runner.ExecutionPlan;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobOutcome;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

/** Everything the run report is written from. */
public record RunReportInput(LogContext context, JobOutcome outcome, JobDefinition definition, ExecutionPlan plan, Path jobFile,
    String sourceSha256, Optional<String> revision, String operationInventorySha256, LoggingState logging,
    Instant commandStarted, Optional<String> deploymentEnvironment) {}
