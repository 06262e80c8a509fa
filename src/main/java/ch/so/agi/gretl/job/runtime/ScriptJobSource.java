/*
 * Job source for one script file. The job root is the file's normalized parent directory, the name
 * is the file name without its last extension, and the digest covers this file alone. Loading goes
 * through GroovyJobLoader.loadScript with the locale in the environment.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.runtime.groovy.DefinitionEnvironment;
import ch.so.agi.gretl.runtime.groovy.GroovyJobLoader;
import ch.so.agi.gretl.runtime.groovy.UserMessageSink;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.nio.file.Path;
import java.util.Locale;

/** A single job script; its directory is the job root and its name without extension the job name. */
public record ScriptJobSource(Path file, Locale locale) implements JobSource {
  @Override public Path displayFile() { return file; }
  @Override public Path jobRoot() { return file.toAbsolutePath().normalize().getParent(); }
  /**
   * Only the last extension is removed: "daily.import.gretl" gives "daily.import", and a name
   * without a dot stays unchanged.
   */
  @Override public String jobName() { return file.getFileName().toString().replaceFirst("\\.[^.]*$", ""); }
  @Override public String sha256() { return RuntimeInfo.scriptHash(file); }
  @Override public JobDefinition load(OperationRegistry registry, Path startCwd, UserMessageSink sink) {
    return new GroovyJobLoader().loadScript(file, new DefinitionEnvironment(registry, jobRoot(), startCwd, sink, locale));
  }
}
