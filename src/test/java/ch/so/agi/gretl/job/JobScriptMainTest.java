/*
 * Drives the script command line end to end through JobScriptMain.run, with captured stdout and
 * stderr, a mutable fake environment and the temporary directory as working directory. The helper
 * run stores both streams for the assertions after each call. job() writes a script with a
 * required integer parameter, a default target, a dependency and a failing task, plus a config
 * that supplies the secret from DB_PW and a taskConfig section. The tests check exit codes (0
 * success, 1 task failure, 2 usage or start errors, 10 unwritable report) as well as report
 * contents and redaction.
 */
package ch.so.agi.gretl.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.logging.Json;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobScriptMainTest {
  @TempDir Path dir;
  /**
   * Mutable so a test can add GRETL_TERMINATION_MESSAGE_PATH before a run. GRETL_LANGUAGE fixes
   * English messages.
   */
  private final Map<String, String> environment = new HashMap<>(Map.of("GRETL_LANGUAGE", "en", "DB_PW", "s3cret-pw"));
  private String out, err;

  private int run(String... args) {
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
    int code = JobScriptMain.run(args, new PrintStream(outBytes, true), new PrintStream(errBytes, true), environment, dir);
    out = outBytes.toString();
    err = errBytes.toString();
    return code;
  }

  private Path job() throws Exception {
    Files.writeString(dir.resolve("in.txt"), "data");
    Files.writeString(dir.resolve("config.json"), """
        {"schemaVersion": 1, "runtime": {"workRoot": "work", "reportRoot": "reports"},
         "secrets": {"db": {"environment": "DB_PW"}}, "taskConfig": {"db": {"url": "jdbc:x"}}}""");
    // The top-level println runs while the job is being defined, before any task. The fail task
    // puts the secret into its exception message to exercise redaction of failures.
    return Files.writeString(dir.resolve("hello.gretl"), """
        println 'loading'
        parameter 'count', type: 'integer', required: true, description: 'How often'
        defaultTargets 'greet'
        task('prepare') { doLast { println "prepared ${param('count') + 1}" } }
        task('greet') {
            description 'Greets'
            dependsOn 'prepare'
            doLast { println "${upper(text: 'hi')} ${taskConfig('db').url} ${secret('db')}" }
        }
        task('fail') { doLast { throw new IllegalStateException('bad ' + secret('db')) } }
        """);
  }

  private Map<?, ?> report(String name) throws Exception {
    // Parses a report written into the temp directory, passing a size limit of 1 << 20, that is
    // 1,048,576.
    return (Map<?, ?>) Json.parseFile(dir.resolve(name), 1 << 20);
  }

  @Test
  void runWritesReportEventsAndScriptOutputWithSecretsRedacted() throws Exception {
    job();
    environment.put("GRETL_TERMINATION_MESSAGE_PATH", "term.json");
    // With count=2 the prepare task prints "prepared 3".
    assertEquals(0, run("run", "hello.gretl", "--config", "config.json", "--param", "count=2", "--report", "r.json"), err);
    // The greet output proves three things: the operation upper-cased "hi", taskConfig supplied
    // the url, and the secret value was replaced by the redaction marker.
    assertTrue(err.contains("prepared 3") && err.contains("HI jdbc:x [REDACTED]"), err);
    assertFalse(err.contains("s3cret-pw"));
    Map<?, ?> report = report("r.json");
    assertEquals("SUCCEEDED", report.get("outcome"));
    // Two results, prepare and greet. The fail task is not in the plan for the default target.
    assertEquals(2, ((List<?>) report.get("tasks")).size());
    assertFalse(Files.readString(dir.resolve("r.json")).contains("s3cret-pw"));
    try (var files = Files.list(dir.resolve("reports"))) { assertTrue(files.anyMatch(f -> f.toString().endsWith(".events.jsonl"))); }
    // The termination message file holds exit_code, which the JSON parser returns as a Long.
    assertEquals(0L, report("term.json").get("exit_code"));

    // Selecting only fail gives exit 1, and the report holds the failure message with the secret
    // redacted.
    assertEquals(1, run("run", "hello.gretl", "--config", "config.json", "--param", "count=2", "--target", "fail", "--report", "r.json"));
    assertTrue(Files.readString(dir.resolve("r.json")).contains("bad [REDACTED]"));
    assertEquals(1L, report("term.json").get("exit_code"));
    // A directory already standing at the report path makes the report unwritable, which the run
    // reports as exit code 10.
    Files.createDirectories(dir.resolve("blocked.json/full"));
    assertEquals(10, run("run", "hello.gretl", "--config", "config.json", "--param", "count=2", "--report", "blocked.json"), err);
  }

  @Test
  void checkPlanAndHelpShowTheJobWithoutRunningIt() throws Exception {
    job();
    assertEquals(0, run("check", "hello.gretl"));
    assertTrue(out.contains("Check passed: hello.gretl") && out.contains("Open required parameters: count"), out);
    assertEquals(0, run("plan", "hello.gretl"));
    assertTrue(out.contains("Targets: greet") && out.contains("greet ") && out.indexOf("prepare") < out.indexOf("greet "), out);
    assertEquals(0, run("plan", "hello.gretl", "--graph", "dot", "--lang", "de"));
    // Only the definition-time println reaches stderr, prefixed with "SCRIPT: ", so planning does
    // not execute any task. "--lang de" switches the edge label to German.
    assertTrue(out.startsWith("digraph \"hello.gretl\"") && out.contains("Hängt ab von") && err.equals("SCRIPT: loading" + System.lineSeparator()), out + err);
    assertEquals(0, run("run", "hello.gretl", "--help"));
    assertTrue(out.contains("count                integer  required") && out.contains("Depends on: [prepare]"), out);
    // A non-integer value for count fails at start with exit 2. With the JSON log format the error
    // is a JSON record on stderr.
    assertEquals(2, run("run", "hello.gretl", "--log-format", "json", "--param", "count=x"));
    assertTrue(err.startsWith("{\"schema_version\":1,") && err.contains("\"exit_code\":2"), err);
  }

  @Test
  void startsWithUsageVersionAndCommandHelp() {
    assertEquals(0, run("--version"));
    assertEquals("gretl-runtime-script 6.0.0-SNAPSHOT", out.strip());
    // An unknown command prints usage on stderr and returns 2.
    assertEquals(2, run("deploy"));
    assertTrue(err.startsWith("Usage:"), err);
    assertEquals(0, run("plan", "--help"));
    assertTrue(out.contains("--graph dot|mermaid"), out);
    // plan does not accept --work-dir, giving a CLI_ERROR with exit 2 before the missing script
    // matters.
    assertEquals(2, run("plan", "missing.gretl", "--work-dir", "w"));
    assertTrue(err.contains("CLI_ERROR"), err);
  }

  @Test
  void runsAProjectJobByQualifiedTarget() throws Exception {
    // settings.gretl includes two subprojects, each with its own build.gretl, and load depends on
    // make across projects.
    Files.writeString(dir.resolve("settings.gretl"), "include ':a', ':b'\ndefaultTargets ':b:load'\n");
    Files.createDirectories(dir.resolve("a"));
    Files.createDirectories(dir.resolve("b"));
    Files.writeString(dir.resolve("a/build.gretl"), "task('make') { doLast { println 'made a' } }\n");
    Files.writeString(dir.resolve("b/build.gretl"), "task('load') { dependsOn ':a:make'; doLast { println 'loaded b' } }\n");
    assertEquals(0, run("run", ".", "--target", ":b:load", "--report", "p.json"), err);
    assertTrue(err.indexOf("made a") < err.indexOf("loaded b") && err.contains("made a"), err);
    // An unqualified name is rejected in a project job with PROJECT_TARGET_INVALID and exit 2.
    assertEquals(2, run("run", ".", "--target", "load"));
    assertTrue(err.contains("PROJECT_TARGET_INVALID"), err);
  }
}
