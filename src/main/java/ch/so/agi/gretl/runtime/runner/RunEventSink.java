package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.ExecutionIdentity;

import java.util.Optional;

/** Receives the run's events; a scope tags the events of its thread. */
public interface RunEventSink {
  void emit(RunEvent event);
  Scope openScope(ExecutionIdentity identity, Optional<String> operationId);

  /** Closing ends the tagging. */
  interface Scope extends AutoCloseable {
    @Override void close();
  }
}
