/*
 * Turns one command invocation into a process exit code. It resolves the locale and picks a script
 * or project source, then loads the runtime config, the job definition, the parameters and the
 * execution plan. After that it prints help, checks, renders the plan, or runs the job with
 * logging, a shutdown hook, a run report and a final run event. Known failure types are wrapped in
 * StartException and printed by error as text or JSON. They give exit code 2, and any other
 * throwable gives 40. The locale field is reassigned at each entry point and again once the config
 * is loaded, so later messages use the most specific language.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.LocaleSelection;
import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancelReason;
import ch.so.agi.gretl.runtime.api.ExecutionIdentity;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;
import ch.so.agi.gretl.runtime.groovy.UserMessageSink;
import ch.so.agi.gretl.runtime.groovy.project.ProjectException;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.logging.Json;
import ch.so.agi.gretl.runtime.logging.LogContext;
import ch.so.agi.gretl.runtime.logging.LogbackBridge;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.logging.LoggingPipeline;
import ch.so.agi.gretl.runtime.logging.LoggingState;
import ch.so.agi.gretl.runtime.logging.ProviderInventory;
import ch.so.agi.gretl.runtime.logging.Redactor;
import ch.so.agi.gretl.runtime.logging.RunReportInput;
import ch.so.agi.gretl.runtime.logging.RunReportWriter;
import ch.so.agi.gretl.runtime.logging.TextFormatter;
import ch.so.agi.gretl.runtime.runner.DefinitionException;
import ch.so.agi.gretl.runtime.runner.ExecutionPlan;
import ch.so.agi.gretl.runtime.runner.ExecutionPlanner;
import ch.so.agi.gretl.runtime.runner.FailureInfo;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.JobOutcome;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;
import ch.so.agi.gretl.runtime.runner.ParameterException;
import ch.so.agi.gretl.runtime.runner.ParameterMode;
import ch.so.agi.gretl.runtime.runner.ParameterResolver;
import ch.so.agi.gretl.runtime.runner.ParameterSources;
import ch.so.agi.gretl.runtime.runner.ResolvedParameters;
import ch.so.agi.gretl.runtime.runner.RunControl;
import ch.so.agi.gretl.runtime.runner.RunEvent;
import ch.so.agi.gretl.runtime.runner.RunEventSink;
import ch.so.agi.gretl.runtime.runner.RunInput;
import ch.so.agi.gretl.runtime.runner.RunStartException;
import ch.so.agi.gretl.runtime.runner.SecretRegistry;
import ch.so.agi.gretl.runtime.runner.SecretResolver;
import ch.so.agi.gretl.runtime.runner.SequentialJobRunner;
import ch.so.agi.gretl.runtime.runner.SystemMonotonicClock;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Job runtime for script and packaged job invocations. */
public final class JobRuntime {

  private final PrintStream out;
  private final PrintStream err;
  private final Map<String, String> environment;
  private final Path startCwd;
  private final ClassLoader classLoader;
  private final Clock clock;
  private final Supplier<UUID> runIds;
  /**
   * Random per JobRuntime instance, not per run; it is shared by the LogContext of every run and
   * by the event_id of error events, for example "<commandId>:1".
   */
  private final String commandId = UUID.randomUUID().toString();
  /**
   * German applies only until an entry point resolves a language; every public execute method
   * overwrites this before producing messages.
   */
  private Locale locale = Locale.GERMAN;

  public JobRuntime(
      PrintStream out,
      PrintStream err,
      Map<String, String> environment,
      Path startCwd,
      ClassLoader classLoader) {
    this(out, err, environment, startCwd, classLoader, Clock.systemUTC());
  }

  public JobRuntime(
      PrintStream out,
      PrintStream err,
      Map<String, String> environment,
      Path startCwd,
      ClassLoader classLoader,
      Clock clock) {
    this(out, err, environment, startCwd, classLoader, clock, UUID::randomUUID);
  }

  /**
   * Package-private so a fixed run id supplier can be injected. Map.copyOf rejects null keys or
   * values, and startCwd is made absolute and normalized so every later resolve against it is
   * stable.
   */
  JobRuntime(
      PrintStream out,
      PrintStream err,
      Map<String, String> environment,
      Path startCwd,
      ClassLoader classLoader,
      Clock clock,
      Supplier<UUID> runIds) {
    this.runIds = Objects.requireNonNull(runIds);
    this.out = Objects.requireNonNull(out, "out");
    this.err = Objects.requireNonNull(err, "err");
    this.environment = Map.copyOf(environment);
    this.startCwd = startCwd.toAbsolutePath().normalize();
    this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /** Executes a script invocation; the job source is taken from the options. */
  public int executeScript(JobOptions options) {
    // The language comes from the option, then GRETL_LANGUAGE, then the JVM default; the config
    // language is passed as null because the config is not loaded yet.
    locale =
        LocaleSelection.resolve(options.language(), environment.get("GRETL_LANGUAGE"), null, Locale.getDefault());
    return execute(options, null);
  }

  /** Parses packaged-mode command arguments and executes them. */
  public int executePackaged(JobSource source, String[] args) {
    // The language is scanned from the raw arguments because parsing them may itself fail, and
    // that error message already needs a locale.
    locale =
        LocaleSelection.resolve(requestedLanguage(args), environment.get("GRETL_LANGUAGE"), null, Locale.getDefault());
    try {
      return executePackaged(source, JobOptions.parsePackaged(args, startCwd, locale));
    } catch (StartException exception) {
      // JSON output is detected from the raw arguments because no JobOptions exist when parsing
      // fails.
      error(exception, jsonRequested(args));
      return exception.code();
    }
  }

  /** Executes already bound packaged-mode options. */
  public int executePackaged(JobSource source, JobOptions options) {
    Objects.requireNonNull(source, "source");
    locale = LocaleSelection.resolve(
        options.language(), environment.get("GRETL_LANGUAGE"), null, Locale.getDefault());
    return execute(options, source);
  }

  /**
   * Maps each failure type to an exit code: StartException keeps its own code, parameter,
   * definition and DSL errors become 2 with their diagnostic details, and everything else becomes
   * 40.
   */
  private int execute(JobOptions options, JobSource source) {
    try {
      return source == null ? jobCommand(options) : jobCommand(source, options);
    } catch (StartException exception) {
      error(exception, options.logFormat() == LoggingConfig.Format.JSON);
      return exception.code();
    } catch (ParameterException exception) {
      error(
          new StartException(
              2,
              safeMessage(exception),
              exception,
              exception.code(),
              exception.parameterName(),
              null,
              null),
          options.logFormat() == LoggingConfig.Format.JSON);
      return 2;
    } catch (DefinitionException exception) {
      error(
          new StartException(
              2,
              safeMessage(exception),
              exception,
              exception.code(),
              null,
              null,
              exception.failureSource()
                  .map(position -> position.file() + ":" + position.line())
                  .orElse(null)),
          options.logFormat() == LoggingConfig.Format.JSON);
      return 2;
    } catch (GroovyDslException exception) {
      error(
          new StartException(
              2,
              safeMessage(exception),
              exception,
              exception.code(),
              exception.fieldName(),
              exception.taskId(),
              exception.source() == null
                  ? null
                  : exception.source().file() + ":" + exception.source().line()),
          options.logFormat() == LoggingConfig.Format.JSON);
      return 2;
    } catch (Throwable throwable) {
      error(
          new StartException(
              40,
              "Interner Runnerfehler: " + safeMessage(throwable),
              throwable,
              "INTERNAL_ERROR",
              null,
              null,
              null),
          options.logFormat() == LoggingConfig.Format.JSON);
      return 40;
    }
  }

  private int jobCommand(JobOptions options) {
    // The job path from the options decides the source type; packaged mode skips this and supplies
    // its own source.
    return jobCommand(sourceFor(options.job(), locale), options);
  }

  /**
   * A regular file becomes a single-script source and a directory becomes a project source; a null
   * or nonexistent path ends with jobNotFound and exit 2.
   */
  private JobSource sourceFor(Path input, Locale language) {
    if (input != null && Files.isRegularFile(input)) {
      return new ScriptJobSource(input, language);
    }
    if (input != null && Files.isDirectory(input)) {
      return new ProjectJobSource(input, language);
    }
    throw new StartException(2, Messages.format(language, "cli.error.jobNotFound", input));
  }

  private int jobCommand(JobSource source, JobOptions options) {
    // Without a config option, defaults derived from startCwd are used; otherwise the file is
    // loaded with the current locale for its error messages.
    RuntimeConfig config =
        options.config() == null
            ? RuntimeConfig.defaults(startCwd)
            : RuntimeConfig.load(options.config(), startCwd, locale);
    // Re-resolves the language with the config's language as the third choice and the previous
    // locale as fallback, so the CLI and environment still win over the config.
    locale = LocaleSelection.resolve(
        options.language(), environment.get("GRETL_LANGUAGE"), config.language().orElse(null), locale);
    // A project source was created with the earlier locale, so it is rebuilt with the final one.
    if (source instanceof ProjectJobSource project) {
      source = project.withLocale(locale);
    }
    if (source.projectMode()) {
      for (String target : options.targets()) {
        try {
          if (ProjectPath.parseQualified(target).isRoot()) {
            throw new IllegalArgumentException("task required");
          }
        } catch (IllegalArgumentException failure) {
          throw new ProjectException(
              "PROJECT_TARGET_INVALID",
              Messages.format(locale, "project.cliTargetInvalid", target),
              new SourceLocation(source.displayFile().toString(), 0, 0),
              failure);
        }
      }
    }
    // The job name comes from the config, then GRETL_JOB_NAME, then the source's own name, and is
    // then validated.
    String jobName =
        config.jobName()
            .or(() -> Optional.ofNullable(environment.get("GRETL_JOB_NAME")))
            .orElseGet(source::jobName);
    jobName = requireJobName(jobName);
    // Resolve and validate the precedence-winning correlation text before any
    // CLI-only property (for example logFormat) is merged into RuntimeConfig.
    Optional<String> correlationId = config.correlationId()
        .or(() -> Optional.ofNullable(environment.get("GRETL_CORRELATION_ID")));
    // The correlation id must be non-blank, at most 256 characters and free of ISO control
    // characters; for example, a value containing a newline fails with exit 2.
    correlationId.ifPresent(value -> {
      if (value.isBlank()
          || value.length() > 256
          || value.chars().anyMatch(Character::isISOControl)) {
        throw new StartException(
            2,
            "runtime.correlationId / GRETL_CORRELATION_ID: expected non-blank text up to 256 "
                + "characters without control characters");
      }
    });
    config = config.withCorrelationId(correlationId);
    // The CLI log format and level are layered over the config's logging settings.
    LoggingConfig logging = config.logging().withOverrides(options.logFormat(), options.logLevel());
    // Merges the CLI work dir, keepWork flag, timeout, combined logging and validated job name
    // into the config that the run uses.
    config =
        config.withOverrides(
            options.workDir(), null, options.keepWork(), options.timeout(), logging, Optional.of(jobName));
    OperationRegistry registry = loadRegistry();
    // Help loads the definition so it can describe it, prints buffered script output to err with a
    // "SCRIPT: " prefix, and exits 0 without resolving parameters or planning.
    if (options.help()) {
      MutableSink sink = new MutableSink();
      JobDefinition definition = loadDefinition(source, registry, sink);
      sink.flushTo(message -> err.println("SCRIPT: " + message));
      new JobHelpPrinter(out, locale).jobHelp(definition, source.displayFile());
      return 0;
    }
    MutableSink sink = new MutableSink();
    JobDefinition definition = loadDefinition(source, registry, sink);
    // Parameters come from three sources, config params, the parameter file and the CLI; how they
    // override each other is decided by ParameterResolver.
    Map<String, String> fileParameters = ParameterFile.read(options.parameterFile(), locale);
    ParameterResolver resolver = new ParameterResolver(startCwd, locale);
    // Only RUN resolves in RUN mode; CHECK and PLAN both use CHECK mode.
    ParameterMode mode = options.command() == JobOptions.Command.RUN
        ? ParameterMode.RUN
        : ParameterMode.CHECK;
    ResolvedParameters parameters =
        resolver.resolve(
            definition, new ParameterSources(config.params(), fileParameters, options.parameters()), mode);
    // Non-empty CLI targets replace the definition's default targets entirely; if both lists are
    // empty there is nothing to plan and the start fails with exit 2.
    List<String> targets = options.targets().isEmpty() ? definition.defaultTargets() : options.targets();
    if (targets.isEmpty()) {
      throw new StartException(2, Messages.get(locale, "cli.error.noTargets"));
    }
    // The plan is built before the CHECK and PLAN branches, so target and dependency errors also
    // surface in a check.
    ExecutionPlan plan = new ExecutionPlanner().plan(definition, targets);
    if (options.command() == JobOptions.Command.CHECK) {
      sink.flushTo(message -> err.println("SCRIPT: " + message));
      out.println(Messages.format(locale, "cli.check.ok", source.displayFile().getFileName()));
      // Parameters reported as missing and required are listed after the success line; the check
      // still returns 0.
      if (!parameters.missingRequired().isEmpty()) {
        out.println(Messages.format(locale, "cli.check.openRequired", String.join(", ", parameters.missingRequired())));
      }
      return 0;
    }
    if (options.command() == JobOptions.Command.PLAN) {
      sink.flushTo(message -> err.println("SCRIPT: " + message));
      // Without a graph format a textual plan goes to out; otherwise the rendered graph goes to
      // out or to the output file, and a write failure gives exit 2.
      if (options.graphFormat() == null) {
        new JobHelpPrinter(out, locale).plan(plan);
      } else {
        String graph = new PlanGraphRenderer()
            .render(
                plan,
                options.graphFormat(),
                source.displayFile().getFileName().toString(),
                locale);
        if (options.output() == null) {
          out.print(graph);
        } else {
          try {
            Files.writeString(options.output(), graph, StandardCharsets.UTF_8);
          } catch (IOException exception) {
            throw new StartException(
                2,
                Messages.format(locale, "cli.error.planGraphWrite", options.output()),
                exception);
          }
        }
      }
      return 0;
    }
    // Any other command reaches here and runs the job.
    return run(source, definition, plan, parameters, config, registry, sink, options.report());
  }

  private int run(
      JobSource source,
      JobDefinition definition,
      ExecutionPlan plan,
      ResolvedParameters parameters,
      RuntimeConfig config,
      OperationRegistry registry,
      MutableSink userSink,
      Path explicitReport) {
    // The source hash and start instant are taken before any directory work, so the report records
    // the job as it was when the command started.
    String sourceHash = source.sha256();
    UUID runId = runIds.get();
    Instant commandStarted = clock.instant();
    // Both roots are created before the logging pipeline exists, because the event file and
    // default report live under reportRoot.
    prepareDirectory(config.workRoot(), "workRoot");
    prepareDirectory(config.reportRoot(), "reportRoot");
    // The default report is "<runId>.json" in reportRoot; an explicit report path may lie
    // elsewhere, so its parent is prepared separately.
    Path report =
        explicitReport != null ? explicitReport : config.reportRoot().resolve(runId + ".json");
    // The path is made absolute first, so a bare file name such as "r.json" still has a parent
    // directory to create.
    prepareDirectory(report.toAbsolutePath().normalize().getParent(), "report parent");

    // The same registry is handed to the runner, so secrets it records are masked by this redactor
    // in messages, events and the report.
    SecretRegistry secrets = new SecretRegistry();
    Redactor redactor = new Redactor(secrets);
    SecretResolver secretResolver = config.secretResolver(environment, secrets);
    LogContext context =
        new LogContext(
            commandId,
            runId,
            config.jobName().orElseGet(source::jobName),
            RuntimeInfo.VERSION,
            Optional.ofNullable(environment.get("GRETL_DEPLOYMENT_ENVIRONMENT"))
                .filter(value -> !value.isBlank()),
            locale,
            config.correlationId());
    // The event file is opened only when the logging config enables it; failing to open it ends
    // the start with exit 2.
    Path eventFile = config.reportRoot().resolve(runId + ".events.jsonl");
    LoggingPipeline logging;
    try {
      logging =
          new LoggingPipeline(
              config.logging(), context, redactor, err, config.logging().eventFile() ? eventFile : null, clock);
    } catch (IOException exception) {
      throw new StartException(
          2,
          Messages.format(locale, "cli.error.eventFile", safeMessage(exception)),
          exception);
    }
    LogbackBridge bridge = null;
    RunControl control =
        new RunControl(SystemMonotonicClock.INSTANCE, Optional.ofNullable(config.timeout()));
    // Released only in the outer finally, so the shutdown hook waits until logging is closed and
    // the hook removed, bounded by the completion budget.
    CountDownLatch completed = new CountDownLatch(1);
    Thread hook =
        new Thread(
            () -> {
              // On JVM shutdown the hook requests cancellation, then waits up to the remaining
              // completion budget for the run's cleanup.
              control.requestCancel(CancelReason.REQUESTED);
              long nanos = control.completionBudget().remaining().orElseThrow().toNanos();
              try {
                completed.await(nanos, TimeUnit.NANOSECONDS);
              } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
              }
            },
            "gretl-shutdown");
    // A one-element array lets the anonymous sink store the terminal event from inside the run.
    RunEvent[] terminal = new RunEvent[1];
    boolean restoreInterrupt = false;
    try {
      // Script messages buffered during definition loading are replayed into the logging pipeline,
      // and later messages go straight to it.
      userSink.attach(logging::scriptMessage);
      try {
        // The provider check and Logback bridge run before the hook is registered; a
        // RuntimeException here becomes exit 2, and the finally still closes logging.
        ProviderInventory.verify(classLoader);
        bridge = LogbackBridge.install(logging, config.logging());
      } catch (RuntimeException exception) {
        throw new StartException(
            2,
            Messages.format(locale, "cli.error.loggingProvider", safeMessage(exception)),
            exception);
      }
      Runtime.getRuntime().addShutdownHook(hook);
      RunInput input =
          RunInput.builder()
              .parameters(parameters)
              .taskConfig(config.taskConfig())
              .jobRoot(source.jobRoot())
              .workspacePreparation(source::prepareRun)
              .locale(locale)
              .startCwd(startCwd)
              .workRoot(config.workRoot())
              .jobName(config.jobName().orElseGet(source::jobName))
              .runId(runId)
              .keepWork(config.keepWork())
              .clock(clock)
              .monotonicClock(SystemMonotonicClock.INSTANCE)
              .eventSink(
                  new RunEventSink() {
                    @Override
                    public void emit(RunEvent event) {
                      // The run-finished event is held back instead of logged, so it can be
                      // re-emitted after the report and termination message with the final exit
                      // code.
                      if ("gretl.run.finished".equals(event.eventName())) {
                        terminal[0] = event;
                      } else {
                        logging.emit(event);
                      }
                    }

                    @Override
                    public Scope openScope(ExecutionIdentity identity, Optional<String> operationId) {
                      return logging.openScope(identity, operationId);
                    }
                  })
              .secretResolver(secretResolver)
              .secretRegistry(secrets)
              .runControl(control)
              .build();
      JobOutcome outcome;
      try {
        outcome = new SequentialJobRunner().run(definition, plan, input);
      } catch (RunStartException failure) {
        // A failure to start the run is redacted before printing, since parameters and secrets are
        // already resolved at this point.
        throw new StartException(2, redactor.redact(safeMessage(failure)), failure);
      }
      // Do not let a shutdown-hook interrupt escape while assembling and
      // writing the report; the run outcome has already become terminal.
      restoreInterrupt = Thread.interrupted();
      LoggingState loggingState = logging.state();
      Optional<String> revision = Optional.ofNullable(environment.get("GRETL_JOB_REVISION"))
          .filter(value -> !value.isBlank());
      // A failed report write turns exit code 0 into 10; any nonzero code from the outcome is
      // kept.
      int exitCode = outcome.exitCode();
      FailureInfo reportFailure = null;
      try {
        new RunReportWriter(redactor)
            .write(
                new RunReportInput(
                    context,
                    outcome,
                    definition,
                    plan,
                    source.displayFile(),
                    sourceHash,
                    revision,
                    RuntimeInfo.inventoryHash(registry),
                    loggingState,
                    commandStarted,
                    context.deploymentEnvironment()),
                report);
      } catch (IOException | SecurityException exception) {
        String message = Messages.format(
            locale, "cli.error.reportWrite", redactor.redact(safeMessage(exception)));
        reportFailure = FailureInfo.from(exception);
        // Logs a REPORT_WRITE_FAILED event; its failure info is reused for the final event if the
        // run itself had none.
        logging.emit(
            new RunEvent(
                "gretl.report.write_failed",
                message,
                clock.instant(),
                LogLevel.ERROR,
                Optional.of(runId),
                Optional.of(context.jobName()),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                "report",
                "FAILED",
                0,
                Map.of("code", "REPORT_WRITE_FAILED"),
                Optional.of(reportFailure)));
        if (exitCode == 0) {
          exitCode = 10;
        }
      }
      // A relative path is resolved against startCwd and an absolute one is used as given; the
      // message carries the final exit code, including the report upgrade.
      String terminationPath = environment.get("GRETL_TERMINATION_MESSAGE_PATH");
      if (terminationPath != null && !terminationPath.isBlank()) {
        try {
          TerminationMessage.write(startCwd.resolve(terminationPath), outcome, exitCode);
        } catch (IOException | SecurityException exception) {
          // A failed termination message write is nonfatal; only a warning is printed.
          err.println(
              Messages.format(
                  locale, "cli.warning.terminationMessage", redactor.redact(safeMessage(exception))));
        }
      }
      // If the runner never emitted a finished event, this NullPointerException reaches the
      // catch-all in execute and yields exit code 40 after cleanup.
      RunEvent finished = Objects.requireNonNull(terminal[0], "run terminal event");
      // The attributes are copied into a LinkedHashMap so exit_code can be added while the
      // original order is kept.
      Map<String, String> attributes = new LinkedHashMap<>(finished.attributes());
      attributes.put("exit_code", Integer.toString(exitCode));
      // Re-emits the held finished event with a fresh timestamp; exit code 10 forces ERROR level
      // and FAILED outcome, and the run's own failure takes precedence over the report failure.
      logging.emit(
          new RunEvent(
              finished.eventName(),
              finished.message(),
              clock.instant(),
              exitCode == 10 ? LogLevel.ERROR : finished.level(),
              finished.runId(),
              finished.jobName(),
              finished.taskId(),
              finished.invocationId(),
              finished.operationId(),
              finished.phase(),
              exitCode == 10 ? "FAILED" : finished.outcome(),
              finished.durationMillis(),
              attributes,
              finished.failure().isPresent() ? finished.failure() : Optional.ofNullable(reportFailure)));
      return exitCode;
    } finally {
      // Bridge close failures are swallowed; the inner finally releases the latch and removes the
      // hook even if logging.close throws.
      try {
        if (bridge != null) {
          try {
            bridge.close();
          } catch (RuntimeException ignored) {
            // A failing close must not replace the already selected exit code.
          }
        }
        logging.close();
      } finally {
        completed.countDown();
        removeHook(hook);
        if (restoreInterrupt) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * These three exception types pass through unchanged so execute can map them with their codes
   * and locations; other runtime exceptions become a jobDefinition start error with exit 2.
   */
  private JobDefinition loadDefinition(JobSource source, OperationRegistry registry, UserMessageSink sink) {
    try {
      return source.load(registry, startCwd, sink);
    } catch (
        DefinitionException
        | ParameterException
        | GroovyDslException exception) {
      throw exception;
    } catch (RuntimeException exception) {
      throw new StartException(
          2, Messages.format(locale, "cli.error.jobDefinition", safeMessage(exception)), exception);
    }
  }

  private OperationRegistry loadRegistry() {
    try {
      // Operations are discovered through the configured class loader.
      return OperationRegistry.load(classLoader, locale);
    } catch (DefinitionException exception) {
      throw new StartException(2, safeMessage(exception), exception);
    }
  }

  /**
   * New directories get owner-only rwx------ permissions where POSIX attributes are supported.
   * Existing directories are accepted but must be writable. A path that exists as a regular file
   * fails in createDirectories and is reported as notWritable with exit 2.
   */
  private void prepareDirectory(Path path, String label) {
    try {
      try {
        Files.createDirectories(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
      } catch (UnsupportedOperationException exception) {
        // On non-POSIX file systems the directory is created without explicit mode bits.
        Files.createDirectories(path);
      }
      if (!Files.isDirectory(path) || !Files.isWritable(path)) {
        throw new IOException("not a writable directory");
      }
    } catch (IOException | SecurityException exception) {
      throw new StartException(
          2,
          Messages.format(locale, "cli.error.notWritable", label, path),
          exception);
    }
  }

  /**
   * removeShutdownHook throws IllegalStateException once shutdown has begun; the hook is then
   * running and waits on the already released latch.
   */
  private void removeHook(Thread hook) {
    try {
      Runtime.getRuntime().removeShutdownHook(hook);
    } catch (IllegalStateException ignored) {
      // The JVM is already shutting down. The run has already finished.
    }
  }

  /**
   * Same rules as for the correlation id: non-null, non-blank, at most 256 characters, no ISO
   * control characters.
   */
  private String requireJobName(String value) {
    if (value == null
        || value.isBlank()
        || value.length() > 256
        || value.chars().anyMatch(Character::isISOControl)) {
      throw new StartException(2, Messages.get(locale, "cli.error.jobName"));
    }
    return value;
  }

  /**
   * Public because callers may print start failures too. JSON mode writes a single event with
   * sequence 1 whose exit_code is the exception's code. Text mode adds only non-blank field, task
   * and source details under localized labels.
   */
  public void error(StartException exception, boolean json) {
    String message = safeMessage(exception);
    if (json) {
      Map<String, Object> event = new LinkedHashMap<>();
      event.put("schema_version", 1);
      event.put("timestamp", clock.instant().toString());
      event.put("sequence", 1);
      event.put("event_id", commandId + ":1");
      event.put("level", "ERROR");
      event.put("event_name", "gretl.cli.error");
      event.put("message", message);
      event.put("command_id", commandId);
      event.put("exit_code", exception.code());
      err.println(Json.write(event));
    } else {
      Map<String, String> details = new LinkedHashMap<>();
      if (exception.field() != null && !exception.field().isBlank()) {
        details.put(Messages.get(locale, "log.field.field"), exception.field());
      }
      if (exception.task() != null && !exception.task().isBlank()) {
        details.put(Messages.get(locale, "log.field.task"), exception.task());
      }
      if (exception.source() != null && !exception.source().isBlank()) {
        details.put(Messages.get(locale, "log.field.source"), exception.source());
      }
      err.println(
          new TextFormatter(locale)
              .formatProblem(clock.instant(), exception.diagnosticCode(), null, message, details));
    }
  }

  /**
   * A null or blank message falls back to the class name, for example
   * "java.lang.NullPointerException" for an exception created without a message.
   */
  private static String safeMessage(Throwable throwable) {
    String message = throwable.getMessage();
    return message == null || message.isBlank() ? throwable.getClass().getName() : message;
  }

  /**
   * Buffers script messages until a delegate is attached; flushTo drains the buffer without
   * attaching. The methods are synchronized so a println cannot slip between the replay and the
   * switch to the delegate.
   */
  private static final class MutableSink implements UserMessageSink {
    private final List<String> buffered = new ArrayList<>();
    private UserMessageSink delegate;

    synchronized void attach(UserMessageSink value) {
      delegate = Objects.requireNonNull(value, "delegate");
      for (String message : buffered) {
        delegate.println(message);
      }
      buffered.clear();
    }

    synchronized void flushTo(UserMessageSink value) {
      for (String message : buffered) {
        value.println(message);
      }
      buffered.clear();
    }

    @Override
    public synchronized void println(String message) {
      if (delegate == null) {
        buffered.add(message);
      } else {
        delegate.println(message);
      }
    }
  }

  /**
   * Only the separate-token form "--lang de" is recognized, and the first occurrence wins; a
   * trailing "--lang" without a value is ignored by the length-1 bound.
   */
  private static String requestedLanguage(String[] args) {
    for (int index = 0; index < args.length - 1; index++) {
      if (args[index].equals("--lang")) {
        return args[index + 1];
      }
    }
    return null;
  }

  /**
   * The value is compared case-insensitively, so "--log-format JSON" also selects JSON;
   * "--log-format=json" in a single token does not.
   */
  public static boolean jsonRequested(String[] args) {
    for (int index = 0; index < args.length - 1; index++) {
      if (args[index].equals("--log-format") && args[index + 1].equalsIgnoreCase("json")) {
        return true;
      }
    }
    return false;
  }
}
