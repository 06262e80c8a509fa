package ch.so.agi.gretl.runtime.api;

import java.util.UUID;

/** Identifies one execution of a task within a run. */
public record ExecutionIdentity(UUID runId, String taskId, String invocationId) {}
