package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.runtime.groovy.UserMessageSink;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.IOException;
import java.nio.file.Path;

/** Source of a single-file or project job loaded by the shared command layer. */
public interface JobSource {

  /**
   * File named in messages, help, plans and the run report.
   */
  Path displayFile();

  /** Root directory of the job's task resources. */
  Path jobRoot();

  /**
   * By default the run uses the job root directly and ignores runRoot.
   */
  default Path prepareRun(Path runRoot) throws IOException {
    return jobRoot();
  }

  default boolean projectMode() {
    return false;
  }

  String jobName();

  String sha256();

  JobDefinition load(
      OperationRegistry registry, Path startCwd, UserMessageSink diagnostics);
}
