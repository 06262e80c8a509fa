/*
 * Graph formats for plan output. parse compares with the lower-cased constant name exactly, so
 * "dot" matches, while "DOT" or null give empty.
 */
package ch.so.agi.gretl.job.runtime;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/** Graph formats of the plan command. */
public enum PlanGraphFormat {
  DOT, MERMAID;
  public static Optional<PlanGraphFormat> parse(String text) {
    return Arrays.stream(values()).filter(format -> format.name().toLowerCase(Locale.ROOT).equals(text)).findFirst();
  }
}
