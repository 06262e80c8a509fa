package ch.so.agi.gretl.runtime.groovy;

/** Receives the lines that a job script prints. */
@FunctionalInterface
public interface UserMessageSink {
  void println(String message);
}
