/*
 * Checks command-line parsing for the job commands against a fixed working directory /w/x.
 * Relative paths are resolved against it. A full run command line must map every option to its
 * typed value. Each invalid combination must fail with a StartException carrying code 2.
 */
package ch.so.agi.gretl.job.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.runner.KeepWork;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JobOptionsTest {
  private static final Path CWD = Path.of("/w/x");

  private static JobOptions parse(JobOptions.Command command, String... args) {
    return JobOptions.parse(command, args, CWD, Locale.ENGLISH);
  }

  @Test
  void parsesAFullRunCommandLine() {
    // "../job.gretl" against /w/x normalises to /w/job.gretl. "n=b=c" splits only at the first
    // '=', giving name n and value b=c. "PT5M" is parsed as an ISO-8601 duration of five minutes.
    JobOptions options = parse(JobOptions.Command.RUN, "run", "../job.gretl", "--target", "a", "--target", "b",
        "--param", "n=b=c", "--config", "c.json", "--params-file", "p.json", "--work-dir", "w", "--report", "r.json",
        "--timeout", "PT5M", "--log-format", "json", "--log-level", "debug", "--keep-work", "always", "--lang", "en");
    assertEquals(Path.of("/w/job.gretl"), options.job());
    assertEquals(List.of("a", "b"), options.targets());
    assertEquals(Map.of("n", "b=c"), options.parameters());
    assertEquals(Path.of("/w/x/c.json"), options.config());
    assertEquals(Duration.ofMinutes(5), options.timeout());
    assertEquals(LoggingConfig.Format.JSON, options.logFormat());
    assertEquals(LogLevel.DEBUG, options.logLevel());
    assertEquals(KeepWork.ALWAYS, options.keepWork());
    // --help after the command name switches to command help instead of running.
    assertEquals(JobOptions.Command.COMMAND_HELP, parse(JobOptions.Command.RUN, "run", "--help").command());
  }

  @Test
  void rejectsInvalidCombinationsAndOptions() {
    // Rejected cases, in order: --work-dir with check, --output with plan, a parameter given
    // twice, an unknown option, --target with no value, and an option name taken as a value.
    for (String[] args : List.of(new String[] {"check", "j.gretl", "--work-dir", "w"},
        new String[] {"plan", "j.gretl", "--output", "g.dot"}, new String[] {"run", "j.gretl", "--param", "a=1", "--param", "a=2"},
        new String[] {"run", "j.gretl", "--bogus"}, new String[] {"run", "j.gretl", "--target"},
        new String[] {"run", "j.gretl", "--target", "--help"})) {
      // The expected command comes from the first argument, so each case parses under the command
      // it names.
      JobOptions.Command command = JobOptions.Command.valueOf(args[0].toUpperCase(Locale.ROOT));
      assertEquals(2, assertThrows(StartException.class, () -> parse(command, args)).code(), String.join(" ", args));
    }
    assertEquals("Value missing for --target",
        assertThrows(StartException.class, () -> parse(JobOptions.Command.RUN, "run", "j.gretl", "--target")).getMessage());
  }
}
