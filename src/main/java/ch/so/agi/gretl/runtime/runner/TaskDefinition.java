package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.util.List;

/** A task of a job with its relations and the action that the runner calls. */
public record TaskDefinition<R>(String id, String description, List<TaskRef> dependsOn, List<TaskRef> finalizedBy,
    List<TaskRef> after, int registrationIndex, Action<R> action) {

  /** The work of a task. */
  @FunctionalInterface
  public interface Action<R> {
    R run(TaskContext context) throws Exception;
  }

  public TaskDefinition {
    dependsOn = List.copyOf(dependsOn); finalizedBy = List.copyOf(finalizedBy); after = List.copyOf(after);
  }
}
