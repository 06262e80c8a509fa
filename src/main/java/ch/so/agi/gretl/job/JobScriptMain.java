/*
 * Command-line entry for script jobs: resolves the locale, answers version and help, maps the
 * first argument to a command, parses options and hands them to a JobRuntime. Exit code is 0 for
 * version or help and 2 for a missing or unknown command. A failed option parse returns the
 * StartException's code; otherwise the runtime's result is returned.
 */
package ch.so.agi.gretl.job;

import ch.so.agi.gretl.i18n.LocaleSelection;
import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.JobOptions;
import ch.so.agi.gretl.job.runtime.JobRuntime;
import ch.so.agi.gretl.job.runtime.RuntimeInfo;
import ch.so.agi.gretl.job.runtime.StartException;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/** Start of script jobs: {@code run|check|plan <job.gretl|project directory> [options]}. */
public final class JobScriptMain {
  private JobScriptMain() {}

  public static void main(String[] args) {
    System.exit(run(args, System.out, System.err, System.getenv(), Path.of("").toAbsolutePath()));
  }

  static int run(String[] args, PrintStream out, PrintStream err, Map<String, String> environment, Path cwd) {
    // The locale is settled before any other check so that usage and error texts are localized.
    // With a null config value, only the requested argument, GRETL_LANGUAGE and the JVM default
    // can decide.
    Locale locale = LocaleSelection.resolve(JobJarMain.requestedLanguage(args), environment.get("GRETL_LANGUAGE"), null, Locale.getDefault());
    if (args.length == 1 && (args[0].equals("--version") || args[0].equals("-V"))) {
      out.println(RuntimeInfo.PACKAGE_IDENTITY + " " + RuntimeInfo.VERSION);
      return 0;
    }
    // Only the first argument selects the command. An empty args array gives null and so the usage
    // text on stderr.
    JobOptions.Command command = args.length == 0 ? null : switch (args[0]) {
      case "run" -> JobOptions.Command.RUN;
      case "check" -> JobOptions.Command.CHECK;
      case "plan" -> JobOptions.Command.PLAN;
      default -> null;
    };
    if (command == null) {
      boolean help = args.length == 1 && (args[0].equals("--help") || args[0].equals("-h"));
      (help ? out : err).println(Messages.get(locale, "cli.usage"));
      return help ? 0 : 2;
    }
    JobRuntime runtime = new JobRuntime(out, err, environment, cwd, JobScriptMain.class.getClassLoader());
    JobOptions options;
    try {
      options = JobOptions.parse(command, args, cwd, locale);
    } catch (StartException exception) {
      // Parse failures go out through the runtime, in JSON form when JobRuntime.jsonRequested sees
      // it asked for in the arguments.
      runtime.error(exception, JobRuntime.jsonRequested(args));
      return exception.code();
    }
    if (options.command() == JobOptions.Command.COMMAND_HELP) {
      // The per-command usage key is built from the raw first argument, for example
      // cli.usage.plan.
      out.println(Messages.get(locale, "cli.usage." + args[0]));
      return 0;
    }
    return runtime.executeScript(options);
  }
}
