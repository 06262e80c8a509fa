/*
 * Builds a JobDefinition by running job scripts whose base class, JobScript, calls back into a
 * per-load Build. The Build collects parameters, default targets, includes and tasks. Source forms
 * compile .gretl files below the job root with a GroovyClassLoader; compiled forms load existing
 * classes through a given class loader. A FragmentGraphResolver maps source ids to classes and
 * brackets each running script, so apply can find fragments and report cycles. After the top-level
 * scripts have run, finish rejects references to unregistered tasks and takes snapshots of the
 * collected lists.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.fragment.CompiledScriptBundle;
import ch.so.agi.gretl.runtime.groovy.fragment.FragmentGraphResolver;
import ch.so.agi.gretl.runtime.groovy.project.CompiledProjectScript;
import ch.so.agi.gretl.runtime.groovy.project.ProjectException;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.groovy.project.ProjectSourceNames;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.ParameterDefinition;
import ch.so.agi.gretl.runtime.runner.TaskDefinition;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.syntax.SyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Loads a job definition from a script or project directory (source) or from classes compiled with {@link JobScript}. */
public final class GroovyJobLoader {
  /**
   * Name of the settings script, used as a source id relative to the job root and as its display
   * name.
   */
  private static final String SETTINGS = "settings.gretl";

  /** A single {@code .gretl} file inside the environment's job root. */
  public JobDefinition loadScript(Path file, DefinitionEnvironment env) {
    Path root = env.jobRoot().toAbsolutePath().normalize();
    Build build = sourceBuild(env, root);
    // The source id is the script's path relative to the job root with forward slashes: root /jobs
    // and file /jobs/sub/a.gretl give "sub/a.gretl". Fragment paths in apply are resolved against
    // this id.
    String id = root.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    // The class comes through the fragment resolver, which here compiles the file. A null project
    // leaves task and parameter names unqualified.
    build.top(build.fragments.scriptClass(id), id, null, false);
    return build.finish();
  }

  /** A project directory (the job root) with {@code settings.gretl} and a {@code build.gretl} per project. */
  public JobDefinition loadProject(Path directory, DefinitionEnvironment env) {
    Path root = directory.toAbsolutePath().normalize();
    Build build = sourceBuild(env, root);
    if (!Files.isRegularFile(root.resolve(SETTINGS))) throw new ProjectException("PROJECT_SETTINGS_MISSING",
        build.text("project.settingsMissing", root.resolve(SETTINGS)), new SourceLocation(build.display(SETTINGS), 0, 0), null);
    // Settings runs as the root project with settings=true, so include is allowed there, while
    // parameter, task and apply fail as misplaced.
    build.top(build.fragments.scriptClass(SETTINGS), SETTINGS, ProjectPath.parseQualified(":"), true);
    // Filled only after settings has run, because that run is what fills build.includes. The root
    // comes first with a null location, since no include names it, followed by included projects
    // in include order.
    Map<ProjectPath, SourceLocation> projects = new LinkedHashMap<>();
    projects.put(ProjectPath.parseQualified(":"), null);
    projects.putAll(build.includes);
    projects.forEach((project, included) -> {
      // Each path segment becomes a directory, so project :a:b maps to "a/b/build.gretl", and a
      // path without segments maps to "build.gretl".
      String id = project.segments().stream().map(segment -> segment + "/").collect(Collectors.joining()) + "build.gretl";
      if (!Files.isRegularFile(root.resolve(id))) {
        // Only the root project may have no build.gretl. A missing build of an included project
        // fails at the location of its include.
        if (project.isRoot()) return;
        throw new ProjectException("PROJECT_BUILD_MISSING", build.text("project.buildMissing", project, id), included, null);
      }
      // The compiled class takes its unit name from ProjectSourceNames.virtualGroovyName for the
      // project, not from the file-name scheme in compile.
      build.top(build.compile(id, ProjectSourceNames.virtualGroovyName(project)), id, project, false);
    });
    return build.finish();
  }

  public JobDefinition loadCompiled(String entryClass, Path displayFile, DefinitionEnvironment env, ClassLoader classLoader) {
    // Compiled form: with a null root, no compiler is created and display names are the source
    // ids. The class function always returns null, so any apply finds no fragment.
    Build build = new Build(env, null).classes(id -> null);
    // The display file, with forward slashes, serves as the source id.
    String id = displayFile.toString().replace('\\', '/');
    build.top(build.load(entryClass, id, classLoader), id, null, false);
    return build.finish();
  }

  public JobDefinition loadCompiledProject(List<CompiledProjectScript> scripts, List<String> defaultTargets,
      DefinitionEnvironment env, ClassLoader classLoader) {
    return compiledProject(new Build(env, null).classes(id -> null), scripts, defaultTargets, SETTINGS, classLoader);
  }

  public JobDefinition loadCompiledBundle(CompiledScriptBundle bundle, List<String> defaultTargets,
      DefinitionEnvironment env, ClassLoader classLoader) {
    // Maps each bundled source id to its class name. Collectors.toMap throws IllegalStateException
    // if two sources share an id.
    Map<String, String> classes = bundle.sources().stream()
        .collect(Collectors.toMap(CompiledScriptBundle.Source::sourceId, CompiledScriptBundle.Source::className));
    Build build = new Build(env, null);
    // Classes are loaded lazily, only when the resolver asks for a bundled id. Unknown ids give
    // null.
    build.classes(id -> classes.containsKey(id) ? build.load(classes.get(id), id, classLoader) : null);
    if (bundle.projectMode()) return compiledProject(build, bundle.entries().stream().map(CompiledProjectScript.class::cast).toList(),
        defaultTargets, bundle.settingsId(), classLoader);
    // In script mode, only the first entry is run as the top-level script.
    FragmentGraphResolver.Entry entry = (FragmentGraphResolver.Entry) bundle.entries().getFirst();
    build.top(build.fragments.scriptClass(entry.sourceId()), entry.sourceId(), null, false);
    return build.finish();
  }

  private static JobDefinition compiledProject(Build build, List<CompiledProjectScript> scripts, List<String> defaultTargets,
      String settings, ClassLoader classLoader) {
    for (String target : defaultTargets) build.defaults.add(build.reference(target, new SourceLocation(settings, 0, 0)));
    for (CompiledProjectScript script : scripts)
      build.top(build.load(script.entryClass(), script.entryScript(), classLoader), script.entryScript(), script.projectPath(), false);
    return build.finish();
  }

  private static Build sourceBuild(DefinitionEnvironment env, Path root) {
    Build build = new Build(env, root);
    // Source form: an id yields a freshly compiled class only when that file exists under the
    // root; otherwise null, which apply reports as missing.
    return build.classes(id -> Files.isRegularFile(root.resolve(id)) ? build.compile(id, null) : null);
  }

  /** The state of one load; the scripts call into it. */
  static final class Build {
    final DefinitionEnvironment env;
    private final Path root; // null for compiled forms, whose display names are the source ids
    private final GroovyClassLoader compiler;
    /**
     * Set by classes(); every construction in this loader calls classes() before running a script,
     * and top and apply depend on it.
     */
    FragmentGraphResolver fragments;
    /**
     * Insertion-ordered, so JobDefinition lists parameters, defaults and tasks in the order the
     * scripts declared them.
     */
    final Map<String, ParameterDefinition> parameters = new LinkedHashMap<>();
    final Map<String, TaskDefinition<?>> tasks = new LinkedHashMap<>();
    final Set<String> defaults = new LinkedHashSet<>();
    final Map<ProjectPath, SourceLocation> includes = new LinkedHashMap<>();
    /**
     * References are only recorded while loading and are checked in finish, so a task may be named
     * before the script that registers it has run.
     */
    private final List<Map.Entry<String, SourceLocation>> references = new ArrayList<>();
    private final Map<String, String> files = new HashMap<>(); // script class name -> display file
    /**
     * Keys are the project text, a space and the fragment id, for example ":sub common.gretl", or
     * "null common.gretl" outside projects.
     */
    private final Set<String> applied = new HashSet<>();

    Build(DefinitionEnvironment env, Path root) {
      this.env = env; this.root = root;
      // Every compiled script extends JobScript and reads its source as UTF-8. Only source builds
      // get a compiler, and compiled builds never call compile.
      CompilerConfiguration configuration = new CompilerConfiguration();
      configuration.setScriptBaseClass(JobScript.class.getName());
      configuration.setSourceEncoding("UTF-8");
      compiler = root == null ? null : new GroovyClassLoader(GroovyJobLoader.class.getClassLoader(), configuration);
    }

    /** Source form: compiles the file of a source id; compiled form: loads its class; null when there is none. */
    Build classes(Function<String, Class<?>> classes) { fragments = new FragmentGraphResolver(classes); return this; }

    /**
     * With root /jobs, id sub/a.gretl is shown as /jobs/sub/a.gretl. Compiled builds show the id
     * itself.
     */
    String display(String id) { return root == null ? id : root.resolve(id).toString(); }

    String text(String key, Object... arguments) { return Messages.format(env.locale(), key, arguments); }

    GroovyDslException error(String code, SourceLocation at, String field, String task, String key, Object... arguments) {
      return new GroovyDslException(code, text(key, arguments), field, task, at, null);
    }

    /**
     * Returns the id unchanged so that callers can record and use it in one expression.
     */
    String reference(String taskId, SourceLocation at) { references.add(Map.entry(taskId, at)); return taskId; }

    /** Compiles a source file; the class name comes from {@code unit}, else a unique one from the file name. */
    Class<?> compile(String id, String unit) {
      String source;
      try { source = Files.readString(root.resolve(id)); }
      catch (IOException failure) { throw new GroovyDslException("DSL_READ", text("dsl.read", display(id)), null, null, new SourceLocation(display(id), 0, 0), failure); }
      if (unit == null) {
        // File name stem with characters other than letters, digits and underscore replaced, so
        // "sub/my-job.gretl" gives "my_job".
        String stem = Path.of(id).getFileName().toString().replaceFirst("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9_]", "_");
        unit = stem;
        // Adds _2, _3, … while a class of that name has already run. files is filled only in run,
        // so only scripts run before this one count.
        for (int number = 2; files.containsKey(unit); number++) unit = stem + "_" + number;
        unit += ".gretl";
      }
      // The second argument false turns off GroovyClassLoader's source cache for this parse.
      try { return compiler.parseClass(new GroovyCodeSource(source, unit, "/groovy/script"), false); }
      catch (CompilationFailedException failure) {
        SyntaxException syntax = failure instanceof MultipleCompilationErrorsException multiple ? multiple.getErrorCollector().getSyntaxError(0) : null;
        throw new GroovyDslException("DSL_COMPILE", text("dsl.compile", display(id), syntax == null ? failure.getMessage() : syntax.getOriginalMessage()),
            null, null, new SourceLocation(display(id), syntax == null ? 0 : syntax.getLine(), syntax == null ? 0 : syntax.getStartColumn()), failure);
      }
    }

    Class<?> load(String className, String id, ClassLoader classLoader) {
      // true runs the class's static initializer. A LinkageError is also caught, so a class that
      // fails to link reports DSL_CLASS too.
      try { return Class.forName(className, true, classLoader); }
      catch (ClassNotFoundException | LinkageError failure) { throw error("DSL_CLASS", new SourceLocation(display(id), 0, 0), null, null, "dsl.class", className); }
    }

    /** Runs a project's or job's script; failures other than DSL errors name the script line they came from. */
    void top(Class<?> type, String id, ProjectPath project, boolean settings) {
      try { run(type, id, project, settings); }
      catch (GroovyDslException failure) { throw failure; }
      catch (Exception failure) {
        SourceLocation at = locate(failure.getStackTrace());
        throw new GroovyDslException("DSL_SCRIPT_ERROR", text("dsl.error", failure.getMessage()), null, null,
            at == null ? new SourceLocation(display(id), 0, 0) : at, failure);
      }
    }

    void apply(String id, ProjectPath project, SourceLocation at) {
      // Checked before the once-per-project test, which would otherwise silently return for a
      // fragment already marked as applied further up the same chain.
      List<String> cycle = fragments.cycle(id);
      if (cycle != null) throw error("DSL_APPLY_CYCLE", at, null, null, "dsl.applyCycle", String.join(" -> ", cycle));
      if (!applied.add(project + " " + id)) return; // a fragment runs once per project
      Class<?> type = fragments.scriptClass(id);
      if (type == null) throw error("DSL_APPLY_MISSING", at, null, null, "dsl.applyMissing", id);
      run(type, id, project, false);
    }

    private void run(Class<?> type, String id, ProjectPath project, boolean settings) {
      SourceLocation start = new SourceLocation(display(id), 0, 0);
      // Compiled or bundled classes need not extend JobScript, so this is checked before
      // instantiation.
      if (!JobScript.class.isAssignableFrom(type)) throw error("DSL_CLASS", start, null, null, "dsl.class", type.getName());
      // The class name is registered before running, so locate can map this script's frames, and
      // those of its closures, to its display file.
      files.put(type.getName(), display(id));
      JobScript script;
      try { script = (JobScript) type.getDeclaredConstructor().newInstance(); }
      catch (ReflectiveOperationException failure) { throw error("DSL_CLASS", start, null, null, "dsl.class", type.getName()); }
      // init must come before run, since every DSL method reads the build. enter and exit bracket
      // the run, and the finally block keeps the resolver's nesting right when the script throws.
      script.init(this, id, project, settings);
      fragments.enter(id);
      try { script.run(); } finally { fragments.exit(); }
    }

    /** The innermost script line on the current stack. */
    SourceLocation here() { return locate(new Throwable().getStackTrace()); }

    /**
     * Returns the innermost frame that has a positive line number and belongs to a registered
     * script class or one of its closure classes (named Class$_…). The column is always 0, and the
     * result is null when no frame matches.
     */
    private SourceLocation locate(StackTraceElement[] trace) {
      for (StackTraceElement frame : trace) {
        String name = frame.getClassName();
        for (Map.Entry<String, String> file : files.entrySet())
          if (frame.getLineNumber() > 0 && (name.equals(file.getKey()) || name.startsWith(file.getKey() + "$_")))
            return new SourceLocation(file.getValue(), frame.getLineNumber(), 0);
      }
      return null;
    }

    /** Fails on the first reference (relation or default target) to a task that no script registered. */
    JobDefinition finish() {
      // References are checked in the order they were recorded, and the first unknown task id
      // fails.
      for (Map.Entry<String, SourceLocation> reference : references)
        if (!tasks.containsKey(reference.getKey()))
          throw error("DSL_TASK_UNKNOWN", reference.getValue(), null, reference.getKey(), "dsl.taskUnknown", reference.getKey());
      // List.copyOf takes immutable snapshots in insertion order.
      return new JobDefinition(List.copyOf(parameters.values()), List.copyOf(defaults), List.copyOf(tasks.values()));
    }
  }
}
