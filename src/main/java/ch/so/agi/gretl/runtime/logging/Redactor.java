package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.runner.SecretRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Replaces the registered secret values in text. */
public final class Redactor {
  private final SecretRegistry secrets;

  public Redactor(SecretRegistry secrets) { this.secrets = secrets; }

  /** One pass, longest value first, so that a value inside another does not leave a rest; null stays null. */
  public String redact(String text) {
    List<String> values = secrets.values();
    if (text == null || values.isEmpty()) return text;
    String pattern = values.stream().sorted(Comparator.comparingInt(String::length).reversed())
        .map(Pattern::quote).collect(Collectors.joining("|"));
    return Pattern.compile(pattern).matcher(text).replaceAll("[REDACTED]");
  }
}
