/*
 * Checks loading of the JSON runtime configuration file and secret resolution. One config fills
 * every section, and the test reads back the paths, durations, log levels, parameters and task
 * config. The secret resolver takes an explicit environment map and records every resolved value
 * in a SecretRegistry so output can be redacted later. Malformed or contradictory files must fail
 * with a StartException carrying code 2.
 */
package ch.so.agi.gretl.job.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.runner.KeepWork;
import ch.so.agi.gretl.runtime.runner.SecretRegistry;
import ch.so.agi.gretl.runtime.runner.SecretResolver;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeConfigTest {
  @TempDir Path dir;

  private Path write(String json) throws Exception {
    return Files.writeString(dir.resolve("config.json"), json);
  }

  @Test
  void loadsEverySectionAndResolvesSecrets() throws Exception {
    Files.writeString(dir.resolve("db.secret"), "from-file\n\n");
    RuntimeConfig config = RuntimeConfig.load(write("""
        {"schemaVersion": 1, "language": "en",
         "runtime": {"workRoot": "work", "reportRoot": "/tmp/r", "keepWork": "always", "timeout": "PT1M", "jobName": "j", "correlationId": "c"},
         "logging": {"format": "json", "level": "warn", "libraryLevels": {"org.x": "debug"}, "maxRecordBytes": 1000},
         "params": {"count": "3", ":a:count": "4"},
         "secrets": {"env": {"environment": "DB_PW"}, "file": {"file": "db.secret"}, "plain": {"plaintext": "p\\u00e4ss"}},
         "taskConfig": {"db": {"url": "jdbc:x"}}}"""), dir, Locale.ENGLISH);
    // The relative workRoot is resolved against the config directory passed as the second
    // argument.
    assertEquals(dir.resolve("work"), config.workRoot());
    assertEquals(KeepWork.ALWAYS, config.keepWork());
    assertEquals(Duration.ofMinutes(1), config.timeout());
    assertEquals(LogLevel.WARN, config.logging().level());
    assertEquals(Map.of("org.x", LogLevel.DEBUG), config.logging().libraryLevels());
    // Parameters stay strings, and a project-qualified name such as ":a:count" is kept as written.
    assertEquals(Map.of("count", "3", ":a:count", "4"), config.params());
    assertEquals(Map.of("url", "jdbc:x"), config.taskConfig().get("db"));
    SecretRegistry registry = new SecretRegistry();
    // DB_PW comes from the given map, not from the process environment, so the test is independent
    // of the machine.
    SecretResolver resolver = config.secretResolver(Map.of("DB_PW", "from-env"), registry);
    assertEquals(List.of("from-env", "from-file\n", "päss"), List.of(resolver.resolve("env"), resolver.resolve("file"), resolver.resolve("plain")));
    assertTrue(registry.values().containsAll(List.of("from-env", "from-file\n", "päss")));
    // An alias that is not configured throws instead of returning null.
    assertThrows(IllegalArgumentException.class, () -> resolver.resolve("missing"));
  }

  @Test
  void rejectsUnknownFieldsWrongVersionAndTwoSecretSources() throws Exception {
    // Four rejected inputs: an unknown top-level field, schema version 2, one secret with two
    // sources, and truncated JSON.
    for (String json : List.of("{\"schemaVersion\": 1, \"extra\": 1}", "{\"schemaVersion\": 2}",
        "{\"schemaVersion\": 1, \"secrets\": {\"s\": {\"environment\": \"A\", \"plaintext\": \"b\"}}}", "{\"schemaVersion\": 1,")) {
      assertEquals(2, assertThrows(StartException.class, () -> RuntimeConfig.load(write(json), dir, Locale.ENGLISH)).code(), json);
    }
  }
}
