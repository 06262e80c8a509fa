/*
 * Produces identity values for a run: a SHA-256 hash of the registered operation inventory
 * combined with the runtime version, and a hash of a job script's raw bytes, both through one
 * hex-encoding helper.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.stream.Collectors;

/** Runtime version constants and deterministic hashes. */
public final class RuntimeInfo {
  public static final String VERSION = "6.0.0-SNAPSHOT";
  public static final String PACKAGE_IDENTITY = "gretl-runtime-script";
  private RuntimeInfo() {}
  public static String inventoryHash(OperationRegistry registry) {
    // Each operation becomes one "id|symbol|requestType|resultType" line, and the lines are sorted
    // so registry order cannot change the hash; appending VERSION makes a version change alter it
    // too.
    String canonical = registry.all().stream().map(o ->
        o.id() + "|" + o.symbol() + "|" + o.requestType().getName() + "|" + o.resultType().getName())
        .sorted().collect(Collectors.joining("\n")) + "\n" + VERSION;
    return sha256(canonical.getBytes(StandardCharsets.UTF_8));
  }
  public static String scriptHash(Path script) {
    // A read failure becomes StartException code 2, the same code the configuration loader uses.
    try { return sha256(Files.readAllBytes(script)); }
    catch (IOException exception) { throw new StartException(2, "Job file could not be read: " + script, exception); }
  }
  public static String sha256(byte[] bytes) {
    // Yields 64 lowercase hex characters from the 32-byte digest.
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    catch (NoSuchAlgorithmException exception) { throw new IllegalStateException("SHA-256 unavailable", exception); }
  }
}
