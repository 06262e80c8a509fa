/*
 * Turns a job command's arguments into an immutable JobOptions record, rejecting bad input with
 * StartException exit code 2 and a localized message. parse scans the arguments once: a single
 * non-dash argument becomes the job file, and each option is matched by name, with value-taking
 * options consuming the next argument. Paths are made absolute against the starting directory.
 * After the scan it checks which options the command permits, then returns a COMMAND_HELP result
 * when help was asked for without a job file. parsePackaged rewrites a packaged job's arguments
 * into the same shape and hands them to parse.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.runner.KeepWork;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Validated CLI data for one job-file execution mode. */
public record JobOptions(
        Command command,
        Path job,
        boolean help,
        List<String> targets,
        Path config,
        Path parameterFile,
        Map<String, String> parameters,
        Path workDir,
        Path report,
        Duration timeout,
        LoggingConfig.Format logFormat,
        LogLevel logLevel,
        KeepWork keepWork,
        Path output,
        String language,
        PlanGraphFormat graphFormat) {

    /**
     * parse returns COMMAND_HELP when --help or -h is given without a job file.
     */
    public enum Command { RUN, CHECK, PLAN, COMMAND_HELP }

    /** Creates immutable command options. */
    public JobOptions {
        // List.copyOf and Map.copyOf make both collections unmodifiable and reject a null
        // collection or null entries, so callers pass empty ones, as the help branch does with
        // List.of() and Map.of(). All other components may be null.
        Objects.requireNonNull(command, "command");
        targets = List.copyOf(targets);
        parameters = Map.copyOf(parameters);
    }

    /** Parses the command-line arguments of a job command. */
    public static JobOptions parse(Command command, String[] args, Path startCwd, Locale locale) {
        Path job = null;
        boolean help = false;
        List<String> targets = new ArrayList<>();
        Path config = null, parameterFile = null, workDir = null, report = null, output = null;
        Map<String, String> parameters = new LinkedHashMap<>();
        Duration timeout = null;
        LoggingConfig.Format logFormat = null;
        LogLevel logLevel = null;
        KeepWork keepWork = null;
        String language = null;
        PlanGraphFormat graphFormat = null;
        // Starts at 1 because args[0] holds the command word, which parsePackaged fills with "run"
        // or "plan". Value-taking options advance index with ++index inside the switch, so the
        // loop increment then steps past the consumed value.
        for (int index = 1; index < args.length; index++) {
            String argument = args[index];
            if (!argument.startsWith("-")) {
                // A second positional argument is an error rather than replacing the first job
                // file.
                if (job != null) throw new StartException(2, msg(locale, "cli.error.job.multipleFiles", argument));
                job = resolve(startCwd, argument, locale);
                continue;
            }
            switch (argument) {
                case "--help", "-h" -> help = true;
                // --target may repeat, and targets keep their command-line order.
                case "--target" -> targets.add(requireValue(args, ++index, argument, locale));
                case "--config" -> config = resolve(startCwd, requireValue(args, ++index, argument, locale), locale);
                case "--params-file" -> parameterFile = resolve(startCwd, requireValue(args, ++index, argument, locale), locale);
                case "--param" -> {
                    String value = requireValue(args, ++index, argument, locale);
                    // separator <= 0 rejects both a missing '=' (-1) and an empty name (0). Only
                    // the first '=' splits, so "a=b=c" gives name "a" and value "b=c", and "a="
                    // gives an empty value.
                    int separator = value.indexOf('=');
                    if (separator <= 0) throw new StartException(2, msg(locale, "cli.error.param.invalid", value));
                    String name = value.substring(0, separator);
                    String parameterValue = value.substring(separator + 1);
                    // putIfAbsent returns the earlier value, so repeating a name fails instead of
                    // overwriting.
                    if (parameters.putIfAbsent(name, parameterValue) != null)
                        throw new StartException(2, msg(locale, "cli.error.param.duplicate", name));
                }
                case "--work-dir" -> workDir = resolve(startCwd, requireValue(args, ++index, argument, locale), locale);
                case "--report" -> report = resolve(startCwd, requireValue(args, ++index, argument, locale), locale);
                case "--timeout" -> timeout = duration(requireValue(args, ++index, argument, locale), locale);
                case "--log-format" -> {
                    String value = requireValue(args, ++index, argument, locale);
                    // Upper-casing with Locale.ROOT makes the match case-insensitive and
                    // independent of the default locale's case rules.
                    try { logFormat = LoggingConfig.Format.valueOf(value.toUpperCase(Locale.ROOT)); }
                    catch (IllegalArgumentException exception) { throw new StartException(2, msg(locale, "cli.error.logFormat")); }
                }
                case "--log-level" -> {
                    String value = requireValue(args, ++index, argument, locale);
                    try { logLevel = LogLevel.valueOf(value.toUpperCase(Locale.ROOT)); }
                    catch (IllegalArgumentException exception) { throw new StartException(2, msg(locale, "cli.error.logLevel")); }
                }
                case "--graph" -> {
                    String value = requireValue(args, ++index, argument, locale);
                    graphFormat = PlanGraphFormat.parse(value).orElseThrow(() ->
                            new StartException(2, msg(locale, "cli.error.planGraphFormat", value)));
                }
                case "--output" -> output = resolve(startCwd, requireValue(args, ++index, argument, locale), locale);
                case "--lang" -> language = requireValue(args, ++index, argument, locale);
                case "--keep-work" -> {
                    // Lower-cased with Locale.ROOT, so "ON-FAILURE" and "on-failure" both match.
                    String value = requireValue(args, ++index, argument, locale).toLowerCase(Locale.ROOT);
                    keepWork = switch (value) {
                        case "never" -> KeepWork.NEVER;
                        case "on-failure" -> KeepWork.ON_FAILURE;
                        case "always" -> KeepWork.ALWAYS;
                        default -> throw new StartException(2, msg(locale, "cli.error.keepWork"));
                    };
                }
                // Any other dash-prefixed argument, including a bare "-", is reported as unknown.
                default -> throw new StartException(2, msg(locale, "cli.error.option.unknown", argument));
            }
        }
        // These checks run after the scan, so option order does not matter and errors raised
        // inside the loop come first. Work dir, report, keep-work and timeout are accepted only
        // for RUN.
        if (command != Command.RUN && (workDir != null || report != null || keepWork != null || timeout != null) ) {
            throw new StartException(2, msg(locale, "cli.error.runOnly"));
        }
        if (graphFormat != null && command != Command.PLAN) {
            throw new StartException(2, msg(locale, "cli.error.planGraphOnly"));
        }
        if (output != null && command != Command.PLAN) {
            throw new StartException(2, msg(locale, "cli.error.planOutputOnly"));
        }
        // An output file needs a graph format too, so "plan job.yml --output g.dot" alone fails
        // here.
        if (output != null && graphFormat == null) {
            throw new StartException(2, msg(locale, "cli.error.planOutputRequiresGraph"));
        }
        // Help without a job file returns COMMAND_HELP with every other field null or empty,
        // dropping other options that passed the checks. Without help, the error names the command
        // in lower case.
        if (job == null) {
            if (help) return new JobOptions(Command.COMMAND_HELP, null, true, List.of(), null, null, Map.of(), null, null, null, null, null, null, null, null, null);
            throw new StartException(2, msg(locale, "cli.error.job.missing", command.name().toLowerCase(Locale.ROOT)));
        }
        return new JobOptions(command, job, help, targets, config, parameterFile, parameters,
                workDir, report, timeout, logFormat, logLevel, keepWork, output, language, graphFormat);
    }

    /** Parses the arguments of a packaged job; a leading {@code --plan} selects plan mode. */
    public static JobOptions parsePackaged(String[] args, Path startCwd, Locale locale) {
        List<String> expanded = new ArrayList<>();
        // --plan is recognized only as the first argument; anywhere later it reaches parse as an
        // unknown option.
        boolean plan = args.length > 0 && args[0].equals("--plan");
        expanded.add(plan ? "plan" : "run");
        // "<packaged>" fills the job-file position, so parse always sees a job file and never
        // takes the help-only branch. Any positional argument from the user then counts as a
        // second job file.
        expanded.add("<packaged>");
        for (int index = plan ? 1 : 0; index < args.length; index++) expanded.add(args[index]);
        return parse(plan ? Command.PLAN : Command.RUN, expanded.toArray(String[]::new), startCwd, locale);
    }

    private static String requireValue(String[] args, int index, String option, Locale locale) {
        // An argument starting with '-' counts as a missing value, so "--param -x=1" fails even
        // though "-x=1" could be a value.
        if (index >= args.length || args[index].startsWith("-"))
            throw new StartException(2, msg(locale, "cli.error.option.valueMissing", option));
        return args[index];
    }

    private static Path resolve(Path base, String value, Locale locale) {
        Path path;
        try { path = Path.of(value); }
        catch (RuntimeException exception) {
            throw new StartException(2, msg(locale, "cli.error.path.invalid", value));
        }
        // Relative values are resolved against base, and normalize removes "." and ".." segments.
        // For example, base /work and "../data/a.xtf" give /data/a.xtf.
        return (path.isAbsolute() ? path : base.resolve(path)).toAbsolutePath().normalize();
    }

    private static String msg(Locale locale, String key, Object... arguments) {
        return Messages.format(locale, key, arguments);
    }

    /**
     * Accepts ISO-8601 text via Duration.parse, for example "PT30M" for thirty minutes. Parse
     * errors and the zero-or-negative check, which rejects "PT0S", both end in the same timeout
     * message.
     */
    private static Duration duration(String value, Locale locale) {
        try {
            Duration duration = Duration.parse(value);
            if (duration.isZero() || duration.isNegative()) throw new IllegalArgumentException("not positive");
            return duration;
        } catch (RuntimeException exception) {
            throw new StartException(2, msg(locale, "cli.error.timeout"));
        }
    }
}
