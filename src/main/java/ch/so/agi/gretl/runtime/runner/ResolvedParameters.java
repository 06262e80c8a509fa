package ch.so.agi.gretl.runtime.runner;

import java.util.List;
import java.util.Map;

/** Typed parameter values by name, and the required parameters that have none. */
public record ResolvedParameters(Map<String, Object> values, List<String> missingRequired) {
  public ResolvedParameters { values = Map.copyOf(values); missingRequired = List.copyOf(missingRequired); }
}
