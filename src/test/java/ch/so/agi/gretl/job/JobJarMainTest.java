/*
 * Simulates a packaged project job without building a jar. Two project scripts are compiled with
 * JobScript as their base class under the class names that job.json refers to. A directory laid
 * out like a jar, holding the metadata and a job resource, is added to the same loader. The
 * metadata is loaded from it and JobRuntime executes the packaged source. The test expects exit
 * code 0 and the output of :a:make before :b:load.
 */
package ch.so.agi.gretl.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.job.runtime.JobRuntime;
import ch.so.agi.gretl.runtime.groovy.JobScript;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobJarMainTest {
  @TempDir Path dir;

  @Test
  void runsAPackagedProjectWithItsResources() throws Exception {
    CompilerConfiguration configuration = new CompilerConfiguration();
    configuration.setScriptBaseClass(JobScript.class.getName());
    GroovyClassLoader classes = new GroovyClassLoader(getClass().getClassLoader(), configuration);
    // The make task reads in.txt relative to jobRoot(), which only works if packaged job resources
    // end up under the job root at run time.
    classes.parseClass(new GroovyCodeSource("task('make') { doLast { println new File(jobRoot().toFile(), 'in.txt').text } }", "project__a.groovy", "/g"));
    classes.parseClass(new GroovyCodeSource("task('load') { dependsOn ':a:make'; doLast { println 'loaded' } }", "project__b.groovy", "/g"));
    // Places the resource where the metadata's resourceRoot points, with job.json one directory
    // above it.
    Path meta = Files.createDirectories(dir.resolve("jar/META-INF/gretl/job-resources"));
    Files.writeString(meta.resolve("in.txt"), "resource text");
    // The entries map each project path to a class compiled above. The resource list names the
    // file written just before.
    Files.writeString(meta.resolveSibling("job.json"), """
        {"schemaVersion": 2, "name": "p", "version": "1", "runtimeVersion": "6.0.0-SNAPSHOT", "javaFeatureVersion": 25,
         "project": true, "settingsFile": "settings.gretl", "defaultTargets": [":b:load"], "projectSha256": "%s",
         "resourceRoot": "META-INF/gretl/job-resources/", "resourceFiles": ["in.txt"], "dependencyInventory": "META-INF/gretl/dependencies.json",
         "sourceFiles": ["settings.gretl", "a/build.gretl", "b/build.gretl"],
         "entries": [{"projectPath": ":a", "entryScript": "a/build.gretl", "entryClass": "project__a"},
                     {"projectPath": ":b", "entryScript": "b/build.gretl", "entryClass": "project__b"}]}""".formatted("0".repeat(64)));
    // Added only after the files exist, so the loader can find META-INF/gretl/job.json.
    classes.addURL(dir.resolve("jar").toUri().toURL());
    JobJarMain.JobMetadata metadata = JobJarMain.JobMetadata.load(classes, Locale.ENGLISH);
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Standard output is discarded. Script output is checked on the error stream, where the
    // runtime writes it.
    int code = new JobRuntime(new PrintStream(new ByteArrayOutputStream()), new PrintStream(err, true), Map.of(), dir, classes)
        .executePackaged(new JobJarMain.PackagedProjectJobSource(metadata, dir, classes, Locale.ENGLISH), new String[] {"--report", "r.json"});
    assertEquals(0, code, err.toString());
    // Ordering through indexOf proves that the dependency :a:make ran before :b:load.
    assertTrue(err.toString().contains("resource text") && err.toString().indexOf("resource text") < err.toString().indexOf("loaded"), err.toString());
  }
}
