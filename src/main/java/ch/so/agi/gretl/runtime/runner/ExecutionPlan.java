package ch.so.agi.gretl.runtime.runner;

import java.util.List;
import java.util.Set;

/** The selected tasks in execution order, with the edges between them. */
public record ExecutionPlan(List<String> requestedTargets, List<TaskDefinition<?>> selectedTasks, List<PlanEdge> edges,
    Selection selection) {
  /** normalDemand: the targets and their dependsOn closure, without finalizer-only tasks. */
  public record Selection(Set<String> normalDemand) {}
}
