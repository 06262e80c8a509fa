package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.runtime.runner.SecretRegistry;

import java.util.Comparator;

/** Replaces every registered secret value, longest first, with [REDACTED]. */
public final class Redactor {
  private final SecretRegistry registry;

  public Redactor(SecretRegistry registry) { this.registry = registry; }

  public String redact(String text) {
    if (text == null) return null;
    for (String secret : registry.values().stream().sorted(Comparator.comparingInt(String::length).reversed()).toList())
      text = text.replace(secret, "[REDACTED]");
    return text;
  }
}
