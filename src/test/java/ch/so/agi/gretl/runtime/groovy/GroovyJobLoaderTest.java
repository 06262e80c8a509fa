/*
 * Exercises the Groovy job loader on single scripts, applied fragments, multi-project layouts and
 * precompiled classes. env() registers the test Echo operation through a ServiceLoader file on a
 * fresh class loader, so scripts can call echo(...). Definition-time and task println output is
 * collected in out. Error tests check that every DSL failure carries a code together with the file
 * and line where it arises.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.api.Operation;
import ch.so.agi.gretl.runtime.api.TaskContext;
import ch.so.agi.gretl.runtime.api.TaskRef;
import ch.so.agi.gretl.runtime.groovy.fragment.CompiledScriptBundle;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;
import ch.so.agi.gretl.runtime.runner.ParameterDefinition;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import static ch.so.agi.gretl.runtime.runner.ParameterDefinition.Type.*;
import static org.junit.jupiter.api.Assertions.*;

class GroovyJobLoaderTest {
  @TempDir Path dir;
  final List<String> out = new ArrayList<>();

  /**
   * times is a long because integer job parameters arrive as Long values, as the proxy's 2L shows.
   */
  public record Req(String text, long times) {}
  public static final class Echo implements Operation<Req, String> {
    public String id() { return "test.echo"; }
    public String symbol() { return "echo"; }
    public Class<Req> requestType() { return Req.class; }
    public Class<String> resultType() { return String.class; }
    /**
     * The narrowing cast is fine for the small repeat counts used here.
     */
    public String execute(Req request, TaskContext context) { return request.text().repeat((int) request.times()); }
  }

  /**
   * The provider file is named after the Operation interface and lists Echo, which is how
   * OperationRegistry.load discovers it through the URL class loader.
   */
  DefinitionEnvironment env() throws Exception {
    Files.writeString(Files.createDirectories(dir.resolve("svc/META-INF/services")).resolve(Operation.class.getName()), Echo.class.getName());
    ClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("svc").toUri().toURL()}, getClass().getClassLoader());
    // out::add collects script output in order, so assertions can check both definition-time and
    // run-time prints.
    return new DefinitionEnvironment(OperationRegistry.load(loader, Locale.ENGLISH), dir, dir, out::add, Locale.ENGLISH);
  }

  Path write(String name, String text) throws Exception {
    // Creates the parent directories first, so nested names such as "lib/common.gretl" or
    // "a/build.gretl" can be written.
    return Files.writeString(Files.createDirectories(dir.resolve(name).getParent()).resolve(dir.resolve(name).getFileName()), text);
  }

  static List<String> ids(JobDefinition definition) { return definition.tasks().stream().map(task -> task.id()).toList(); }

  @Test @SuppressWarnings({"rawtypes", "unchecked"})
  void singleScriptWithFragmentAndTaskRun() throws Exception {
    write("lib/common.gretl", "task('prepare')\ntask('cleanup')\ntask('other')");
    Path job = write("job.gretl", """
        parameter 'count', type: 'integer', required: true, defaultValue: '3', description: 'How often'
        parameter 'greeting'
        defaultTargets 'greet'
        apply from: 'lib/common.gretl'
        println 'loading'
        task('greet') {
          description 'Greets'
          dependsOn 'prepare'; finalizedBy 'cleanup'; mustRunAfter 'other'
          doLast { println "${param('greeting')} ${param('count')} ${taskId()}" }
          doLast { println echo(text: "ab", times: param('count')) }
        }""");
    // The fragment is applied before greet is declared, so its three tasks take registration
    // indexes 0 to 2 and greet gets 3.
    JobDefinition definition = new GroovyJobLoader().loadScript(job, env());
    // The default '3' is converted to the Long 3 for an integer parameter. A parameter with no
    // options becomes an optional STRING with an empty description.
    assertEquals(List.of(new ParameterDefinition("count", INTEGER, true, Optional.of(3L), "How often"),
        new ParameterDefinition("greeting", STRING, false, Optional.empty(), "")), definition.parameters());
    assertEquals(List.of("greet"), definition.defaultTargets());
    assertEquals(List.of("prepare", "cleanup", "other", "greet"), ids(definition));
    var greet = definition.tasks().get(3);
    assertEquals(List.of("Greets", 3, List.of(new TaskRef("prepare")), List.of(new TaskRef("cleanup")), List.of(new TaskRef("other"))),
        List.of(greet.description(), greet.registrationIndex(), greet.dependsOn(), greet.finalizedBy(), greet.after()));
    // The one-element array lets the proxy's handler refer to the proxy itself when it passes the
    // context on to an operation.
    TaskContext[] context = new TaskContext[1];
    context[0] = (TaskContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TaskContext.class},
        (proxy, method, args) -> switch (method.getName()) {
          case "param" -> Map.of("greeting", "hi", "count", 2L).get(args[0]);
          case "taskId" -> "greet";
          // Any method other than param or taskId is treated as execute(operation, request) and
          // runs the operation directly with this proxy as context.
          default -> ((Operation) args[0]).execute(args[1], context[0]);
        });
    // greet prints "hi 2 greet", then echo repeats "ab" twice to give "abab". The action returns
    // null.
    assertNull(greet.action().run(context[0]));
    // prepare was declared without a body, so running it prints nothing and returns null.
    assertNull(definition.tasks().getFirst().action().run(context[0]));
    assertEquals(List.of("loading", "hi 2 greet", "abab"), out);
  }

  @Test
  void projectWithQualifiedNames() throws Exception {
    write("settings.gretl", "include ':a', ':b'\ndefaultTargets ':b:load'");
    write("a/build.gretl", "parameter 'count'\ntask('extract')");
    write("b/build.gretl", "task('load') { dependsOn ':a:extract', 'prep' }\ntask('prep')");
    JobDefinition definition = new GroovyJobLoader().loadProject(dir, env());
    // Qualified names keep their project prefix. Parameter count from project a becomes
    // ":a:count".
    assertEquals(List.of(":b:load"), definition.defaultTargets());
    assertEquals(":a:count", definition.parameters().getFirst().name());
    // Tasks are listed project by project, then in registration order within each project.
    assertEquals(List.of(":a:extract", ":b:load", ":b:prep"), ids(definition));
    // The unqualified 'prep' inside project b resolves to ":b:prep". The qualified ":a:extract" is
    // kept as written.
    assertEquals(List.of(new TaskRef(":a:extract"), new TaskRef(":b:prep")), definition.tasks().get(1).dependsOn());
  }

  /**
   * Writes job.gretl, expects loading to throw GroovyDslException, and compares its code, absolute
   * file path and line.
   */
  GroovyDslException failure(String code, String file, int line, String script) throws Exception {
    Path job = write("job.gretl", script);
    GroovyDslException failure = assertThrows(GroovyDslException.class, () -> new GroovyJobLoader().loadScript(job, env()));
    assertEquals(List.of(code, dir.resolve(file).toString(), line), List.of(failure.code(), failure.source().file(), failure.source().line()));
    return failure;
  }

  @Test
  void errorsNameFileAndLine() throws Exception {
    failure("DSL_TASK_DUPLICATE", "job.gretl", 3, "task('a')\n\ntask('a')");
    failure("DSL_TASK_UNKNOWN", "job.gretl", 2, "task('a') {\n  dependsOn 'x'\n}");
    failure("DSL_PARAMETER_TYPE", "job.gretl", 1, "parameter 'p', type: 'date'");
    failure("DSL_SCRIPT_ERROR", "job.gretl", 2, "task('a')\ntsk('b')");
    write("f.gretl", "task('b') {\n  x = = 1\n}");
    // The compile error is reported in the applied fragment f.gretl, not in job.gretl, which
    // applies it.
    failure("DSL_COMPILE", "f.gretl", 2, "apply from: 'f.gretl'");
    write("b.gretl", "\napply from: 'job.gretl'");
    assertTrue(failure("DSL_APPLY_CYCLE", "b.gretl", 2, "apply from: 'b.gretl'").getMessage().contains("job.gretl -> b.gretl -> job.gretl"));
  }

  @Test
  void compiledForms() throws Exception {
    CompilerConfiguration configuration = new CompilerConfiguration();
    configuration.setScriptBaseClass(JobScript.class.getName());
    GroovyClassLoader classes = new GroovyClassLoader(getClass().getClassLoader(), configuration);
    // The class is compiled under the source name "main.gretl". The bundle below maps source ids
    // to class names, including the fragment path "lib/f.gretl".
    String main = classes.parseClass(new GroovyCodeSource("apply from: 'lib/f.gretl'\ntask('t') { dependsOn 'f' }", "main.gretl", "/g")).getName();
    String fragment = classes.parseClass(new GroovyCodeSource("task('f')\n\ntask('f')", "f.gretl", "/g")).getName();
    String single = classes.parseClass(new GroovyCodeSource("task('s')", "one.gretl", "/g")).getName();
    // A single precompiled script loads from its class name, giving task s.
    assertEquals(List.of("s"), ids(new GroovyJobLoader().loadCompiled(single, Path.of("one.gretl"), env(), classes)));
    Object json = Map.of("sha256", "0".repeat(64), "entries", List.of(Map.of("sourceId", "main.gretl")), "sources",
        List.of(Map.of("sourceId", "main.gretl", "className", main), Map.of("sourceId", "lib/f.gretl", "className", fragment)));
    GroovyDslException failure = assertThrows(GroovyDslException.class,
        () -> new GroovyJobLoader().loadCompiledBundle(CompiledScriptBundle.parse(json, false), List.of(), env(), classes));
    assertEquals(new SourceLocation("lib/f.gretl", 3, 0), failure.source());
    // Parsing the same bundle with the second argument true is rejected with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> CompiledScriptBundle.parse(json, true));
  }
}
