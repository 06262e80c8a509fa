/*
 * Prints localized, human-readable views of a job to a PrintStream. There are two: a help listing
 * for a job definition (its parameters, default targets and tasks with their references), and a
 * plan view of the tasks an ExecutionPlan selected. Labels come from message keys resolved through
 * Messages with the printer's locale. Parameter names, task ids and descriptions are printed as
 * they are. Both public methods only write to the stream given at construction and share no other
 * state, so they can be called in any order.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.runner.ExecutionPlan;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.ParameterDefinition;
import ch.so.agi.gretl.runtime.runner.PlanEdge;
import ch.so.agi.gretl.runtime.runner.TaskDefinition;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/** Renders the help and planning views. */
public final class JobHelpPrinter {
    private final PrintStream out;
    private final Locale locale;

    /**
     * Uses German wording when no locale is given.
     */
    public JobHelpPrinter(PrintStream out) {
        this(out, Locale.GERMAN);
    }

    public JobHelpPrinter(PrintStream out, Locale locale) {
        this.out = out;
        // The locale must be non-null because every label lookup passes it, while the stream is
        // stored unchecked and a null one fails only at the first print.
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    private String text(String key, Object... arguments) {
        return Messages.format(locale, key, arguments);
    }

    /**
     * Shows only the file name of jobFile, not its directory. Each parameter takes two lines:
     * name, lower-case type and required or optional flag with any default, then the indented
     * description.
     */
    public void jobHelp(JobDefinition definition, Path jobFile) {
        out.println(text("help.job") + ": " + jobFile.getFileName());
        out.println(text("help.loadedHint"));
        out.println();
        out.println(text("help.parameters") + ":");
        if (definition.parameters().isEmpty()) {
            out.println("  " + text("help.none"));
        } else {
            for (ParameterDefinition parameter : definition.parameters()) {
                // The name is padded to 20 columns and the type to 8. For example, a required
                // STRING parameter "bbox" without a default prints "bbox", padding, "string",
                // padding, then the required label, and nothing after it because the empty
                // Optional maps to "".
                out.printf(
                        "  %-20s %-8s %s%s%n",
                        parameter.name(),
                        parameter.type().name().toLowerCase(),
                        parameter.required() ? text("help.required") : text("help.optional"),
                        parameter.defaultValue()
                                .map(value -> ", " + text("help.default") + "="
                                        + OperationHelpText.displayDefault(value))
                                .orElse(""));
                out.println("      " + parameter.description());
            }
        }
        out.println();
        out.println(text("help.defaultTargets") + ": " + (definition.defaultTargets().isEmpty()
                ? text("help.noTargets") : String.join(", ", definition.defaultTargets())));
        out.println();
        out.println(text("help.tasks") + ":");
        // Tasks appear in the order definition.tasks() yields them, and each reference line is
        // printed only when its list is non-empty.
        for (TaskDefinition<?> task : definition.tasks()) {
            out.printf("  %-20s %s%n", task.id(), task.description());
            if (!task.dependsOn().isEmpty()) {
                out.println("      " + text("help.dependsOn") + ": " + task.dependsOn().stream()
                        .map(TaskRef::id).toList());
            }
            if (!task.finalizedBy().isEmpty()) {
                out.println("      finalizedBy: " + task.finalizedBy().stream()
                        .map(TaskRef::id).toList());
            }
            if (!task.after().isEmpty()) {
                out.println("      " + text("help.after") + ": " + task.after().stream()
                        .map(TaskRef::id).toList());
            }
        }
    }

    /**
     * The finalizer hint is printed once, before the task lines, and only if some plan edge has
     * type FINALIZED_BY. normalSelected is true when the task id is in the selection's normal
     * demand set, so a selected task missing from that set prints false.
     */
    public void plan(ExecutionPlan plan) {
        out.println(text("help.targets") + ": " + String.join(", ", plan.requestedTargets()));
        out.println(text("help.order") + ":");
        if (plan.edges().stream().anyMatch(edge -> edge.type() == PlanEdge.EdgeType.FINALIZED_BY)) {
            out.println("  " + text("help.finalizerHint"));
        }
        for (TaskDefinition<?> task : plan.selectedTasks()) {
            out.printf(
                    "  %-24s registrationIndex=%d dependsOn=%s after=%s finalizedBy=%s normalSelected=%s%n",
                    task.id(),
                    task.registrationIndex(),
                    task.dependsOn().stream().map(TaskRef::id).toList(),
                    task.after().stream().map(TaskRef::id).toList(),
                    task.finalizedBy().stream().map(TaskRef::id).toList(),
                    plan.selection().normalDemand().contains(task.id()));
        }
    }
}
