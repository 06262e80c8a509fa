/*
 * Job source for a project directory. The job root is the directory made absolute and normalized,
 * the job name is its last path segment, and the shown file is its settings.gretl. It hashes every
 * .gretl file below the root into one digest and loads the definition through
 * GroovyJobLoader.loadProject, with the locale in the environment.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.DefinitionEnvironment;
import ch.so.agi.gretl.runtime.groovy.GroovyJobLoader;
import ch.so.agi.gretl.runtime.groovy.UserMessageSink;
import ch.so.agi.gretl.runtime.runner.JobDefinition;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** A project job: a directory with settings.gretl; the directory is the job root and its name the job name. */
public record ProjectJobSource(Path directory, Locale locale) implements JobSource {
  /**
   * Returns a new source for the same directory with the given locale; this record stays
   * unchanged.
   */
  public ProjectJobSource withLocale(Locale other) { return new ProjectJobSource(directory, other); }
  @Override public boolean projectMode() { return true; }
  @Override public Path displayFile() { return directory.resolve("settings.gretl"); }
  @Override public Path jobRoot() { return directory.toAbsolutePath().normalize(); }
  /**
   * Started in /work with ./jobs/nightly, the job root is /work/jobs/nightly and the name is
   * nightly.
   */
  @Override public String jobName() { return jobRoot().getFileName().toString(); }

  /** Over the lines {@code path\nsha256\n} of every {@code .gretl} file below the directory, sorted by relative path. */
  @Override public String sha256() {
    Path root = jobRoot();
    try (Stream<Path> files = Files.walk(root)) {
      // Paths are made relative with forward slashes and then sorted, so the digest does not
      // depend on the platform separator or the walk order.
      String lines = files.filter(file -> file.toString().endsWith(".gretl") && Files.isRegularFile(file))
          .map(file -> root.relativize(file).toString().replace('\\', '/')).sorted()
          .map(file -> file + "\n" + RuntimeInfo.scriptHash(root.resolve(file)) + "\n").collect(Collectors.joining());
      return RuntimeInfo.sha256(lines.getBytes(StandardCharsets.UTF_8));
    } catch (IOException | UncheckedIOException failure) {
      // Walk failures, including an UncheckedIOException raised while the stream is consumed,
      // become exit code 2 with a message naming the directory.
      throw new StartException(2, Messages.format(locale, "project.read", directory), failure);
    }
  }

  @Override public JobDefinition load(OperationRegistry registry, Path startCwd, UserMessageSink sink) {
    return new GroovyJobLoader().loadProject(directory, new DefinitionEnvironment(registry, jobRoot(), startCwd, sink, locale));
  }
}
