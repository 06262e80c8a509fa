/*
 * Renders a plan as text: each selected task becomes a node n0, n1, … in plan order, then each
 * edge joins two such nodes with a label chosen by edge type. DOT output is a digraph named after
 * the job file; Mermaid output is a top-down flowchart with the file name as a comment.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.runner.ExecutionPlan;
import ch.so.agi.gretl.runtime.runner.PlanEdge;
import ch.so.agi.gretl.runtime.runner.TaskDefinition;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Draws a plan as a DOT or Mermaid graph: the selected tasks as nodes, the edges by type. */
public final class PlanGraphRenderer {

  public String render(ExecutionPlan plan, PlanGraphFormat format, String jobFileName, Locale locale) {
    boolean dot = format == PlanGraphFormat.DOT;
    StringBuilder out = new StringBuilder(dot ? "digraph " + quote(jobFileName) + " {\n" : "flowchart TD\n  %% " + jobFileName + "\n");
    Map<String, String> nodes = new HashMap<>();
    for (TaskDefinition<?> task : plan.selectedTasks()) {
      // Node ids come from the map's size, so the first task is n0 and the third n2. They never
      // need escaping, unlike task ids, which appear only as quoted labels.
      String node = "n" + nodes.size();
      nodes.put(task.id(), node);
      out.append(dot ? "  " + node + " [label=" + quote(task.id()) + "];\n" : "  " + node + "[" + quote(task.id()) + "]\n");
    }
    for (PlanEdge edge : plan.edges()) {
      String label = switch (edge.type()) {
        case DEPENDS_ON -> Messages.get(locale, "help.dependsOn");
        case FINALIZED_BY -> "finalizedBy";
        case AFTER -> Messages.get(locale, "help.after");
      };
      String from = nodes.get(edge.from()), to = nodes.get(edge.to());
      // In DOT, dependsOn edges are solid, mustRunAfter edges dotted and finalizedBy edges dashed.
      if (dot) out.append("  ").append(from).append(" -> ").append(to).append(" [label=").append(quote(label))
          .append(edge.type() == PlanEdge.EdgeType.DEPENDS_ON ? "" : edge.type() == PlanEdge.EdgeType.AFTER ? ", style=dotted" : ", style=dashed").append("];\n");
      else out.append("  ").append(from).append(edge.type() == PlanEdge.EdgeType.DEPENDS_ON ? " -->|" : " -.->|").append(label.replace("|", "/")).append("| ").append(to).append('\n');
    }
    return dot ? out.append("}\n").toString() : out.toString();
  }

  private static String quote(String text) { return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
