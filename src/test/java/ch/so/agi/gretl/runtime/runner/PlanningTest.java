/*
 * Tests the execution planner and the parameter resolver. Helpers turn short relation strings into
 * task definitions and wrap them in a job. The planner tests check the task order chosen from
 * dependencies, finalizers and "after" relations. They also check the edges and demand sets it
 * records, and its error codes for cycles and unknown targets. The resolver test checks source
 * precedence, type conversion, path resolution and the error codes for each failure kind.
 */
package ch.so.agi.gretl.runtime.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.TaskRef;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

public class PlanningTest {
  /** Relations as "id", "d:dep", "f:finalizer", "a:after". */
  public static TaskDefinition<?> task(int index, String id, String... relations) {
    // Every prefix is two characters, so substring(2) in refs leaves only the task id. The index
    // is the registration order, and the action returns null.
    List<String> all = Arrays.asList(relations);
    return new TaskDefinition<>(id, "Task " + id, refs(all, "d:"), refs(all, "f:"), refs(all, "a:"), index, context -> null);
  }

  private static List<TaskRef> refs(List<String> relations, String prefix) {
    return relations.stream().filter(r -> r.startsWith(prefix)).map(r -> new TaskRef(r.substring(2))).toList();
  }

  /**
   * The job has no parameters and an empty second list, so only the tasks matter.
   */
  static JobDefinition job(TaskDefinition<?>... tasks) { return new JobDefinition(List.of(), List.of(), List.of(tasks)); }

  private static List<String> order(ExecutionPlan plan) { return plan.selectedTasks().stream().map(TaskDefinition::id).toList(); }

  @Test
  void ordersDependenciesFinalizersAndAfterByRegistration() {
    // Trace for the targets load and export. prepare runs first as load's dependency, then load.
    // Ready tasks are then picked by index: log (4) before export (6), then cleanup (3) becomes
    // ready and goes ahead of export. unused is never selected, and report stays out because
    // "after" only orders tasks that are already selected.
    JobDefinition job = job(task(0, "load", "d:prepare", "f:cleanup", "a:report"), task(1, "report"),
        task(2, "prepare"), task(3, "cleanup", "d:log"), task(4, "log"), task(5, "unused", "a:load"), task(6, "export", "d:prepare"));
    ExecutionPlan plan = new ExecutionPlanner().plan(job, List.of("load", "export"));
    // report is not selected, so "after" does not pull it in; ready tasks go by registration index.
    assertEquals(List.of("prepare", "load", "log", "cleanup", "export"), order(plan));
    // cleanup and log are pulled in only as the finalizer and its dependency, so they are not part
    // of normal demand.
    assertEquals(java.util.Set.of("load", "prepare", "export"), plan.selection().normalDemand());
    assertTrue(plan.edges().contains(new PlanEdge("load", "cleanup", PlanEdge.EdgeType.FINALIZED_BY)));
    // When report is also a target, load's "after" relation places report before everything else.
    assertEquals(List.of("report", "prepare", "load", "log", "cleanup"), order(new ExecutionPlanner().plan(job, List.of("load", "report"))));
  }

  @Test
  void rejectsCyclesAndUnknownTargets() {
    // a depends on b, b runs after c, and c depends on a. With a and c both selected, the "after"
    // relation counts and closes a cycle.
    JobDefinition job = job(task(0, "a", "d:b"), task(1, "b", "a:c"), task(2, "c", "d:a"));
    DefinitionException cycle = assertThrows(DefinitionException.class, () -> new ExecutionPlanner().plan(job, List.of("a", "c")));
    assertEquals("PLAN_CYCLE", cycle.code());
    // The cycle may be reported starting at any of its nodes, so all three rotations are accepted.
    assertTrue(cycle.getMessage().matches(".*(a -> c -> b -> a|b -> a -> c -> b|c -> b -> a -> c).*"), cycle.getMessage());
    assertEquals("PLAN_TARGET_UNKNOWN", assertThrows(DefinitionException.class, () -> new ExecutionPlanner().plan(job, List.of("x"))).code());
  }

  @Test
  void resolvesParametersByPrecedenceAndType() {
    JobDefinition job = new JobDefinition(List.of(
        new ParameterDefinition("name", ParameterDefinition.Type.STRING, false, Optional.of("default"), ""),
        new ParameterDefinition("count", ParameterDefinition.Type.INTEGER, true, Optional.empty(), ""),
        new ParameterDefinition("dry", ParameterDefinition.Type.BOOLEAN, false, Optional.of(false), ""),
        new ParameterDefinition("dir", ParameterDefinition.Type.PATH, false, Optional.empty(), "")), List.of(), List.of());
    ParameterResolver resolver = new ParameterResolver(Path.of("/start"), Locale.ENGLISH);
    // Three source maps each give count ("1", "2", "3"), and the result is 3, so the third map
    // wins. "TRUE" becomes the boolean true, and "d" is resolved against /start. "other" in the
    // first map causes no error here, while "nope" in the third map fails with PARAMETER_UNKNOWN.
    ResolvedParameters values = resolver.resolve(job, new ParameterSources(Map.of("count", "1", "other", "x", "dir", "d"),
        Map.of("count", "2", "dry", "TRUE"), Map.of("count", "3")), ParameterMode.RUN);
    assertEquals(Map.of("name", "default", "count", 3L, "dry", true, "dir", Path.of("/start/d")), values.values());
    // In CHECK mode a missing required parameter is listed in missingRequired. In RUN mode the
    // same input throws PARAMETER_REQUIRED.
    assertEquals(List.of("count"), resolver.resolve(job, new ParameterSources(Map.of(), Map.of(), Map.of()), ParameterMode.CHECK).missingRequired());
    for (var failure : Map.of("PARAMETER_REQUIRED", new ParameterSources(Map.of(), Map.of(), Map.of()),
        "PARAMETER_INVALID", new ParameterSources(Map.of(), Map.of(), Map.of("count", "three")),
        "PARAMETER_UNKNOWN", new ParameterSources(Map.of(), Map.of(), Map.of("count", "1", "nope", "1"))).entrySet()) {
      assertEquals(failure.getKey(), assertThrows(ParameterException.class, () -> resolver.resolve(job, failure.getValue(), ParameterMode.RUN)).code());
    }
  }
}
