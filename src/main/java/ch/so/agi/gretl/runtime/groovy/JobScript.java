/*
 * Base class for every job script: its public methods form the DSL and record into the loader's
 * Build, which init sets before the script runs. parameter, task, apply and defaultTargets qualify
 * plain names with the project path. task runs its configuration closure against a TaskSpec that
 * records relations and doLast actions. When the task later executes, each action runs against a
 * TaskScope, which forwards context calls and turns unknown method names into registered
 * operations, converting named arguments into request objects. In settings.gretl, include is the
 * only method reserved to it, and parameter, task and apply fail there.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.Operation;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.fragment.FragmentGraphResolver;
import ch.so.agi.gretl.runtime.groovy.project.ProjectException;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.runner.ParameterDefinition;
import ch.so.agi.gretl.runtime.runner.TaskDefinition;
import groovy.lang.Closure;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Base class of every job script (source and compiled): parameters, default targets, fragments, tasks and, in
 * {@code settings.gretl}, the included projects. In a project, plain task and parameter names get its path.
 */
public abstract class JobScript extends Script {
  /**
   * The only option keys parameter accepts; any other key fails with DSL_OPTION.
   */
  private static final Set<String> PARAMETER_OPTIONS = Set.of("type", "required", "description", "defaultValue");
  private GroovyJobLoader.Build build;
  private String sourceId;
  private ProjectPath project;
  private boolean settings;

  /**
   * Called by Build.run before run(); until then build is null and every DSL method would fail.
   */
  void init(GroovyJobLoader.Build build, String sourceId, ProjectPath project, boolean settings) {
    this.build = build; this.sourceId = sourceId; this.project = project; this.settings = settings;
  }

  /**
   * Script output goes to the environment's message sink, not to standard output.
   */
  @Override public void println(Object value) { build.env.sink().println(InvokerHelper.toString(value)); }
  @Override public void println() { println(""); }

  public void parameter(String name) { parameter(Map.of(), name); }

  public void parameter(Map<String, ?> options, String name) {
    SourceLocation at = place("parameter");
    // Qualified before validation, so every error names the full id, for example ":a:limit" in
    // project :a.
    String id = qualify(name);
    for (String key : options.keySet())
      if (!PARAMETER_OPTIONS.contains(key)) throw build.error("DSL_OPTION", at, id, null, "dsl.option", "parameter", key);
    // The type defaults to "string" and must equal a lower-cased constant name: 'integer' gives
    // INTEGER, while 'Integer' or a null type ("null") fails.
    String typeName = String.valueOf(options.containsKey("type") ? options.get("type") : "string");
    ParameterDefinition.Type type = Arrays.stream(ParameterDefinition.Type.values())
        .filter(value -> value.name().toLowerCase(Locale.ROOT).equals(typeName)).findFirst()
        .orElseThrow(() -> build.error("DSL_PARAMETER_TYPE", at, id, null, "dsl.parameterType", id, typeName));
    Object value = options.get("defaultValue");
    try {
      // The default is converted to the declared type: INTEGER uses Long.parseLong, so "42" gives
      // 42L and "4.2" fails with NumberFormatException, an IllegalArgumentException. BOOLEAN
      // accepts only exactly "true" or "false".
      if (value != null) value = switch (type) {
        case STRING, PATH -> value.toString();
        case INTEGER -> Long.parseLong(value.toString());
        case BOOLEAN -> switch (value.toString()) { case "true" -> true; case "false" -> false; default -> throw new IllegalArgumentException(); };
      };
    } catch (IllegalArgumentException failure) { throw build.error("DSL_PARAMETER_TYPE", at, id, null, "dsl.parameterDefault", id, value); }
    // A parameter is required only when the option is Boolean TRUE; the string "true" does not
    // count. A missing description becomes an empty string.
    ParameterDefinition definition = new ParameterDefinition(id, type, Boolean.TRUE.equals(options.get("required")), Optional.ofNullable(value),
        options.containsKey("description") ? String.valueOf(options.get("description")) : "");
    // putIfAbsent keeps the first definition, and the second one with the same id fails.
    if (build.parameters.putIfAbsent(id, definition) != null) throw build.error("DSL_PARAMETER_DUPLICATE", at, id, null, "dsl.parameterDuplicate", id);
  }

  public void defaultTargets(String... names) {
    // Uses here() rather than place(), so defaultTargets is allowed in settings. Unknown targets
    // are rejected later by finish.
    SourceLocation at = build.here();
    for (String name : names) build.defaults.add(build.reference(qualify(name), at));
  }

  public void include(String... paths) {
    SourceLocation at = build.here();
    if (!settings) throw build.error("DSL_MISPLACED", at, null, null, "dsl.misplaced", "include");
    for (String text : paths) {
      ProjectPath path = null;
      // A parse failure leaves path null and is reported by the same error as the root path.
      try { path = ProjectPath.parseQualified(text); } catch (IllegalArgumentException ignored) { /* reported below */ }
      if (path == null || path.isRoot())
        throw new ProjectException("PROJECT_INCLUDE_INVALID", build.text("project.includeInvalid", text), at, null);
      // The first include of a path keeps its location, and later repeats are ignored.
      build.includes.putIfAbsent(path, at);
    }
  }

  public void apply(Map<String, ?> options) {
    SourceLocation at = place("apply");
    for (String key : options.keySet()) if (!key.equals("from")) throw build.error("DSL_OPTION", at, null, null, "dsl.option", "apply", key);
    Object from = options.get("from");
    // The from path is resolved against this script's source id; null means the resolver rejected
    // it.
    String id = FragmentGraphResolver.resolve(sourceId, from == null ? null : from.toString());
    if (id == null) throw build.error("DSL_APPLY_PATH", at, null, null, "dsl.applyPath", from);
    // Passes this script's project, so the fragment's names are qualified in the same project.
    build.apply(id, project, at);
  }

  public void task(String name) { task(name, null); }

  public void task(String name, Closure<?> configuration) {
    SourceLocation at = place("task");
    String id = qualify(name);
    if (build.tasks.containsKey(id)) throw build.error("DSL_TASK_DUPLICATE", at, null, id, "dsl.taskDuplicate", id);
    // The index is the registration position, taken before the configuration runs, so tasks
    // registered inside it get higher indexes.
    int index = build.tasks.size();
    // The null placeholder also makes a nested registration of the same id fail as a duplicate.
    build.tasks.put(id, null); // keeps the registration order if the configuration registers further tasks
    TaskSpec spec = new TaskSpec(this);
    if (configuration != null) {
      // Cloning leaves the caller's closure unchanged. DELEGATE_FIRST makes dependsOn, doLast and
      // the rest resolve on the TaskSpec before the script.
      Closure<?> copy = (Closure<?>) configuration.clone();
      copy.setDelegate(spec); copy.setResolveStrategy(Closure.DELEGATE_FIRST); copy.call();
    }
    // spec::run is stored but not called; the actions run only when the task executes.
    build.tasks.put(id, new TaskDefinition<>(id, spec.description, spec.dependsOn, spec.finalizedBy, spec.after, index, spec::run));
  }

  private SourceLocation place(String what) {
    SourceLocation at = build.here();
    if (settings) throw build.error("DSL_MISPLACED", at, null, null, "dsl.misplaced", what);
    return at;
  }

  String qualify(String name) {
    // Unchanged outside projects or when the name starts with ":". The root project gives
    // ":build"; otherwise the result is the project's text, a colon and the name.
    return project == null || name.startsWith(":") ? name : project.isRoot() ? ":" + name : project + ":" + name;
  }

  /** Delegate of a task's configuration block. */
  public static final class TaskSpec {
    private final JobScript script;
    /**
     * The three relation lists, filled by refer and passed to TaskDefinition as dependsOn,
     * finalizedBy and after.
     */
    private final List<TaskRef> dependsOn = new ArrayList<>(), finalizedBy = new ArrayList<>(), after = new ArrayList<>();
    private final List<Closure<?>> actions = new ArrayList<>();
    private String description = "";

    TaskSpec(JobScript script) { this.script = script; }

    public void description(String text) { description = text; }
    public void dependsOn(String... names) { refer(dependsOn, names); }
    public void finalizedBy(String... names) { refer(finalizedBy, names); }
    public void mustRunAfter(String... names) { refer(after, names); }
    public void doLast(Closure<?> action) { actions.add(action); }

    private void refer(List<TaskRef> list, String[] names) {
      // One location, the calling script line, is recorded for all names in the call.
      SourceLocation at = script.build.here();
      for (String name : names) list.add(new TaskRef(script.build.reference(script.qualify(name), at)));
    }

    /**
     * Actions run in doLast order, each as a fresh clone with this run's TaskScope as delegate;
     * the task's result is always null.
     */
    private Object run(TaskContext context) {
      TaskScope scope = new TaskScope(script, context);
      for (Closure<?> action : actions) {
        Closure<?> copy = (Closure<?>) action.clone();
        copy.setDelegate(scope); copy.setResolveStrategy(Closure.DELEGATE_FIRST); copy.call();
      }
      return null;
    }
  }

  /** Delegate of {@code doLast}: the task context, and every operation by its symbol with named arguments. */
  public static final class TaskScope {
    private final JobScript script;
    private final TaskContext context;

    TaskScope(JobScript script, TaskContext context) { this.script = script; this.context = context; }

    /**
     * Names are qualified as in parameter(), so a script in project :a reads its own parameter by
     * its plain name.
     */
    public Object param(String name) { return context.param(script.qualify(name)); }
    public String secret(String alias) { return context.secret(alias); }
    public Map<String, Object> taskConfig(String alias) { return context.taskConfig(alias); }
    public Path workDir() { return context.workDir(); }
    public Path jobRoot() { return context.jobRoot(); }
    public String taskId() { return context.taskId(); }
    public boolean isCancelled() { return context.isCancelled(); }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object methodMissing(String name, Object arguments) throws Exception {
      Object[] values = (Object[]) arguments;
      Operation operation = script.build.env.registry().find(name).orElseThrow(() -> new MissingMethodException(name, TaskScope.class, values));
      Map<?, ?> named = values.length == 0 ? Map.of() : values.length == 1 && values[0] instanceof Map<?, ?> map ? map : null;
      if (named == null) throw argument(name, Arrays.toString(values));
      return context.execute(operation, request(name, operation.requestType(), named));
    }

    /** A Map request type gets the map; a record gets its components by name, coerced Groovy-style. */
    private Object request(String name, Class<?> type, Map<?, ?> named) throws ReflectiveOperationException {
      // A request type that accepts the map itself, such as Map, gets it unchanged.
      if (type.isInstance(named)) return named;
      if (!type.isRecord()) throw argument(name, type.getSimpleName());
      RecordComponent[] components = type.getRecordComponents();
      List<String> names = Arrays.stream(components).map(RecordComponent::getName).toList();
      // Any key that is not a record component name fails before any conversion.
      for (Object key : named.keySet()) if (!names.contains(String.valueOf(key))) throw argument(name, key);
      Object[] values = new Object[components.length];
      for (int index = 0; index < components.length; index++) {
        Class<?> target = components[index].getType();
        Object value = named.get(components[index].getName());
        try {
          // Path components are built from the value's text; all others use Groovy's castToType. A
          // conversion that throws leaves null.
          values[index] = value == null ? null : target == Path.class ? Path.of(value.toString()) : DefaultTypeTransformation.castToType(value, target);
        } catch (RuntimeException failure) { values[index] = null; }
        // A missing value is allowed only for a non-primitive component. A present value that
        // converted to null, or a missing primitive, fails and names the component.
        if (values[index] == null && (value != null || target.isPrimitive())) throw argument(name, components[index].getName());
      }
      // The record's canonical constructor is found by the component types in declaration order.
      return type.getDeclaredConstructor(Arrays.stream(components).map(RecordComponent::getType).toArray(Class[]::new)).newInstance(values);
    }

    private GroovyDslException argument(String operation, Object argument) {
      // Placed at the current script line, with the offending argument as field and the running
      // task as task.
      return script.build.error("DSL_OPERATION_ARGUMENT", script.build.here(), String.valueOf(argument), context.taskId(), "dsl.operationArgument", operation, argument);
    }
  }
}
