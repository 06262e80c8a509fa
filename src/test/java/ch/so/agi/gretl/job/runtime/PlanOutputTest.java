/*
 * Checks the human-readable help and plan output and the DOT and Mermaid graph renderings for a
 * three-task job. In that job greet depends on prepare and is finalised by cleanup, and only greet
 * is requested, so cleanup enters the plan only as a finalizer. The exact expected strings fix the
 * spacing, node numbering and edge labels, so any change to the printers must update them.
 */
package ch.so.agi.gretl.job.runtime;

import static ch.so.agi.gretl.runtime.runner.PlanningTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.runner.ExecutionPlan;
import ch.so.agi.gretl.runtime.runner.ExecutionPlanner;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.ParameterDefinition;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class PlanOutputTest {
  /**
   * The task helper's "d:" and "f:" arguments supply greet's dependsOn and finalizedBy relations,
   * as the printed "Depends on" and "finalizedBy" lines show.
   */
  private final JobDefinition job = new JobDefinition(
      List.of(new ParameterDefinition("name", ParameterDefinition.Type.STRING, false, Optional.of(""), "Who")),
      List.of("greet"), List.of(task(0, "greet", "d:prepare", "f:cleanup"), task(1, "prepare"), task(2, "cleanup")));
  private final ExecutionPlan plan = new ExecutionPlanner().plan(job, List.of("greet"));

  @Test
  void printsJobHelpAndPlan() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    JobHelpPrinter printer = new JobHelpPrinter(new PrintStream(bytes, true), Locale.ENGLISH);
    printer.jobHelp(job, Path.of("/jobs/hello.gretl"));
    printer.plan(plan);
    String text = bytes.toString();
    assertTrue(text.contains("Job: hello.gretl"), text);
    // Column layout: the name is padded to 21 characters and the type to 9, and the description
    // follows on an indented line.
    assertTrue(text.contains("  name                 string   optional, default=\"\"\n      Who"), text);
    assertTrue(text.contains("Default targets: greet"), text);
    assertTrue(text.contains("      Depends on: [prepare]\n      finalizedBy: [cleanup]"), text);
    assertTrue(text.contains("Finalizers run after"), text);
    // cleanup shows normalSelected=false because it is reached only as greet's finalizer, not
    // through dependencies.
    assertTrue(text.contains("  cleanup                  registrationIndex=2 dependsOn=[] after=[] finalizedBy=[] normalSelected=false"), text);
  }

  @Test
  void rendersBothGraphFormats() {
    // Nodes are numbered in plan order (prepare, greet, cleanup). Both edges start at greet, and
    // the finalizer edge is dashed.
    assertEquals("""
        digraph "hello.gretl" {
          n0 [label="prepare"];
          n1 [label="greet"];
          n2 [label="cleanup"];
          n1 -> n0 [label="Depends on"];
          n1 -> n2 [label="finalizedBy", style=dashed];
        }
        """, new PlanGraphRenderer().render(plan, PlanGraphFormat.DOT, "hello.gretl", Locale.ENGLISH));
    // With the German locale only the dependency label is translated; "finalizedBy" stays the same
    // in both languages.
    assertEquals("""
        flowchart TD
          %% hello.gretl
          n0["prepare"]
          n1["greet"]
          n2["cleanup"]
          n1 -->|Hängt ab von| n0
          n1 -.->|finalizedBy| n2
        """, new PlanGraphRenderer().render(plan, PlanGraphFormat.MERMAID, "hello.gretl", Locale.GERMAN));
  }
}
