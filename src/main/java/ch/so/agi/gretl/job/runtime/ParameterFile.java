/*
 * Reads a params file that must hold a JSON object with only string values, and returns the values
 * in the parsed object's iteration order. A null path gives an empty map. Read, parse and shape
 * failures all become a StartException with exit code 2 and a localized message naming the file
 * and the cause.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.logging.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Reads a params file: a JSON object of string values. */
public final class ParameterFile {
  /**
   * 16 × 1024 × 1024 = 16,777,216 bytes, passed to Json.parseFile as the size limit.
   */
  private static final long MAX_BYTES = 16L * 1024 * 1024;

  private ParameterFile() {}

  public static Map<String, String> read(Path file, Locale locale) {
    if (file == null) return Map.of();
    try {
      if (!(Json.parseFile(file, MAX_BYTES) instanceof Map<?, ?> object)) throw new IllegalArgumentException("object expected");
      Map<String, String> values = new LinkedHashMap<>();
      for (var entry : object.entrySet()) {
        if (!(entry.getValue() instanceof String text)) throw new IllegalArgumentException(entry.getKey() + ": text expected");
        values.put((String) entry.getKey(), text);
      }
      return values;
    } catch (IOException | IllegalArgumentException exception) {
      throw new StartException(2, Messages.format(locale, "cli.error.paramsFile", file, exception.getMessage()), exception);
    }
  }
}
