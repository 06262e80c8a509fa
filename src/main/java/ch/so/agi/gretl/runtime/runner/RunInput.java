/*
 * Bundles every setting and collaborator a run needs into one record, built through a fluent
 * Builder that fills gaps with defaults. Unless set, the Builder uses German, ON_FAILURE, a UTC
 * clock, SystemMonotonicClock.INSTANCE and a fresh SecretRegistry. build() adds a random run id, a
 * RunControl without timeout on the chosen monotonic clock, and a workspace preparation that
 * returns jobRoot.
 */
package ch.so.agi.gretl.runtime.runner;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Everything a run needs besides its definition and plan. */
public record RunInput(ResolvedParameters parameters, Map<String, Map<String, Object>> taskConfig, Path jobRoot,
    WorkspacePreparation workspacePreparation, Locale locale, Path startCwd, Path workRoot, String jobName, UUID runId,
    KeepWork keepWork, Clock clock, MonotonicClock monotonicClock, RunEventSink eventSink, SecretResolver secretResolver,
    SecretRegistry secretRegistry, RunControl runControl) {

  /** Prepares the run directory and returns the job root that tasks see. */
  @FunctionalInterface
  public interface WorkspacePreparation {
    Path prepare(Path runDirectory) throws IOException;
  }

  public static Builder builder() { return new Builder(); }

  /** Collects the values; build() creates the input. */
  public static final class Builder {
    /**
     * parameters, the paths, jobName, eventSink and secretResolver have no default and stay null
     * unless set; build() does not check them.
     */
    private ResolvedParameters parameters;
    private Map<String, Map<String, Object>> taskConfig = Map.of();
    private Path jobRoot, startCwd, workRoot;
    private WorkspacePreparation workspacePreparation;
    private Locale locale = Locale.GERMAN;
    private String jobName;
    private UUID runId;
    private KeepWork keepWork = KeepWork.ON_FAILURE;
    private Clock clock = Clock.systemUTC();
    private MonotonicClock monotonicClock = SystemMonotonicClock.INSTANCE;
    private RunEventSink eventSink;
    private SecretResolver secretResolver;
    /**
     * Each Builder creates its own registry, so builders not given one do not share secrets.
     */
    private SecretRegistry secretRegistry = new SecretRegistry();
    private RunControl runControl;

    /**
     * A later call replaces an earlier one. Passing null stores null even for defaulted fields
     * such as locale; build() fills in only workspacePreparation, runId and runControl.
     */
    public Builder parameters(ResolvedParameters value) { parameters = value; return this; }
    public Builder taskConfig(Map<String, Map<String, Object>> value) { taskConfig = value; return this; }
    public Builder jobRoot(Path value) { jobRoot = value; return this; }
    public Builder workspacePreparation(WorkspacePreparation value) { workspacePreparation = value; return this; }
    public Builder locale(Locale value) { locale = value; return this; }
    public Builder startCwd(Path value) { startCwd = value; return this; }
    public Builder workRoot(Path value) { workRoot = value; return this; }
    public Builder jobName(String value) { jobName = value; return this; }
    public Builder runId(UUID value) { runId = value; return this; }
    public Builder keepWork(KeepWork value) { keepWork = value; return this; }
    public Builder clock(Clock value) { clock = value; return this; }
    public Builder monotonicClock(MonotonicClock value) { monotonicClock = value; return this; }
    public Builder eventSink(RunEventSink value) { eventSink = value; return this; }
    public Builder secretResolver(SecretResolver value) { secretResolver = value; return this; }
    public Builder secretRegistry(SecretRegistry value) { secretRegistry = value; return this; }
    public Builder runControl(RunControl value) { runControl = value; return this; }

    public RunInput build() {
      // The default preparation ignores the run directory and returns the Builder's jobRoot field,
      // read when prepare is called. Without a set runId, each build() draws a new random id, so
      // two builds from one Builder differ.
      return new RunInput(parameters, taskConfig, jobRoot, workspacePreparation == null ? directory -> jobRoot : workspacePreparation,
          locale, startCwd, workRoot, jobName, runId == null ? UUID.randomUUID() : runId, keepWork, clock, monotonicClock,
          eventSink, secretResolver, secretRegistry, runControl == null ? new RunControl(monotonicClock, java.util.Optional.empty()) : runControl);
    }
  }
}
