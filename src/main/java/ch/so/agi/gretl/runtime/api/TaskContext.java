package ch.so.agi.gretl.runtime.api;

import java.nio.file.Path;
import java.util.Map;

/** What a task action and an operation see while running. */
public interface TaskContext {
  Object param(String name);
  String secret(String alias);
  Map<String, Object> taskConfig(String alias);
  Path workDir();
  Path jobRoot();
  String taskId();
  boolean isCancelled();
  /** Runs an operation in a scope with its id and returns its result. */
  <Q, R> R execute(Operation<Q, R> operation, Q request) throws Exception;
}
