/*
 * Turns requested target ids into an ExecutionPlan in three passes. First it collects the targets
 * with their dependsOn closure. Next it adds finalizers of anything selected, with their own
 * dependencies, until the set stops growing. Last it sorts the selection topologically. Sorting
 * releases a task once all its predecessors are placed and breaks ties by registration index, so
 * the order does not depend on target order. Tasks left unsorted are reported as a cycle; unknown
 * ids and cycles raise DefinitionException.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.TaskRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** Selects the tasks that targets need and orders them. */
public final class ExecutionPlanner {
  // The command layer creates the planner without a locale, so its messages are German.
  private final Locale locale = Locale.GERMAN;

  public ExecutionPlan plan(JobDefinition definition, List<String> targets) {
    Map<String, TaskDefinition<?>> tasks = new LinkedHashMap<>();
    definition.tasks().forEach(task -> tasks.put(task.id(), task));
    Set<String> normal = new LinkedHashSet<>();
    // normal is kept apart before finalizers join, so Selection can tell demanded tasks from
    // finalizer-only ones.
    for (String target : targets) addWithDependencies(task(tasks, target), tasks, normal);
    // Finalizers of selected tasks join with their own dependencies, until nothing new comes in.
    Set<String> selected = new LinkedHashSet<>(normal);
    // A finalizer added in one round may itself have finalizers, or pull in dependencies that do,
    // so rounds repeat until one adds nothing.
    for (boolean grown = true; grown; ) {
      grown = false;
      // Iterating a copy lets addWithDependencies grow selected during the loop without a
      // ConcurrentModificationException.
      for (String id : List.copyOf(selected)) {
        for (TaskRef finalizer : tasks.get(id).finalizedBy()) {
          if (!selected.contains(finalizer.id())) { addWithDependencies(task(tasks, finalizer.id()), tasks, selected); grown = true; }
        }
      }
    }
    // Edges point from the declaring task; "before" lists what must run first.
    List<PlanEdge> edges = new ArrayList<>();
    Map<String, Set<String>> before = new HashMap<>();
    selected.forEach(id -> before.put(id, new LinkedHashSet<>()));
    for (String id : selected) {
      TaskDefinition<?> task = tasks.get(id);
      for (TaskRef ref : task.dependsOn()) { edges.add(new PlanEdge(id, ref.id(), PlanEdge.EdgeType.DEPENDS_ON)); before.get(id).add(ref.id()); }
      // A finalizer runs after the task it finalizes, so the finalized task goes into the
      // finalizer's before set; the loop above has selected every finalizer.
      for (TaskRef ref : task.finalizedBy()) { edges.add(new PlanEdge(id, ref.id(), PlanEdge.EdgeType.FINALIZED_BY)); before.get(ref.id()).add(id); }
      for (TaskRef ref : task.after()) {
        // after only orders two tasks that are both selected; it never pulls a task into the plan.
        if (selected.contains(ref.id())) { edges.add(new PlanEdge(id, ref.id(), PlanEdge.EdgeType.AFTER)); before.get(id).add(ref.id()); }
      }
    }
    return new ExecutionPlan(List.copyOf(targets), order(selected, before, tasks), edges,
        new ExecutionPlan.Selection(Collections.unmodifiableSet(normal)));
  }

  private List<TaskDefinition<?>> order(Set<String> selected, Map<String, Set<String>> before, Map<String, TaskDefinition<?>> tasks) {
    Map<String, Integer> waiting = new HashMap<>();
    Map<String, List<String>> next = new HashMap<>();
    for (String id : selected) {
      // waiting counts each task's unplaced predecessors; next maps a task to the tasks that wait
      // on it.
      waiting.put(id, before.get(id).size());
      for (String first : before.get(id)) next.computeIfAbsent(first, key -> new ArrayList<>()).add(id);
    }
    // Among ready tasks, the one registered earliest comes first; for example, with a and b both
    // free and a registered first, the order starts a, b.
    PriorityQueue<TaskDefinition<?>> ready = new PriorityQueue<>(Comparator.comparingInt(TaskDefinition::registrationIndex));
    selected.stream().filter(id -> waiting.get(id) == 0).forEach(id -> ready.add(tasks.get(id)));
    List<TaskDefinition<?>> order = new ArrayList<>();
    while (!ready.isEmpty()) {
      TaskDefinition<?> task = ready.poll();
      order.add(task);
      // before holds sets, so each predecessor is counted once and a successor reaches zero
      // exactly once.
      for (String id : next.getOrDefault(task.id(), List.of())) if (waiting.merge(id, -1, Integer::sum) == 0) ready.add(tasks.get(id));
    }
    if (order.size() < selected.size()) {
      // Every task left waits on another task left, so walking back from one of them finds a cycle.
      Deque<String> path = new ArrayDeque<>();
      // Each task still waiting has a waiting predecessor, since one whose predecessors were all
      // placed would have been released; so the walk below always finds a next step.
      String current = selected.stream().filter(id -> waiting.get(id) > 0).findFirst().orElseThrow();
      // Following waiting predecessors must revisit a task; the first repeated id closes the
      // cycle.
      while (!path.contains(current)) {
        path.push(current);
        current = before.get(current).stream().filter(id -> waiting.get(id) > 0).findFirst().orElseThrow();
      }
      // path is a stack, so iteration runs from the last pushed back to current. If a waits on c,
      // c on b and b on a, starting at a pushes a, c, b, and the message reads a -> b -> c -> a,
      // each task followed by one that waits on it.
      List<String> cycle = new ArrayList<>(List.of(current));
      for (String id : path) { cycle.add(id); if (id.equals(current)) break; }
      throw new DefinitionException("PLAN_CYCLE", Messages.format(locale, "plan.cycle", String.join(" -> ", cycle)));
    }
    return order;
  }

  private void addWithDependencies(TaskDefinition<?> task, Map<String, TaskDefinition<?>> tasks, Set<String> into) {
    // A false result from add skips tasks already collected and ends recursion around a dependsOn
    // cycle, which order() later reports.
    if (!into.add(task.id())) return;
    for (TaskRef dependency : task.dependsOn()) addWithDependencies(task(tasks, dependency.id()), tasks, into);
  }

  private TaskDefinition<?> task(Map<String, TaskDefinition<?>> tasks, String id) {
    TaskDefinition<?> task = tasks.get(id);
    // This is used for targets, dependencies and finalizers alike, so a dangling reference
    // anywhere in the selection is reported as an unknown target.
    if (task == null) throw new DefinitionException("PLAN_TARGET_UNKNOWN", Messages.format(locale, "plan.targetUnknown", id));
    return task;
  }
}
