package ch.so.agi.gretl.runtime.runner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Secret values seen during a run, so that output can be redacted. */
public final class SecretRegistry {
  private final Set<String> values = ConcurrentHashMap.newKeySet();
  public void register(String value) { if (value != null && !value.isBlank()) values.add(value); }
  public List<String> values() { return List.copyOf(values); }
}
