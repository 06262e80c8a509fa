package ch.so.agi.gretl.runtime.runner;

import java.util.List;

/** A loaded job: its parameters, default targets and tasks in registration order. */
public record JobDefinition(List<ParameterDefinition> parameters, List<String> defaultTargets, List<TaskDefinition<?>> tasks) {
  public JobDefinition {
    parameters = List.copyOf(parameters); defaultTargets = List.copyOf(defaultTargets); tasks = List.copyOf(tasks);
  }
}
