package ch.so.agi.gretl.runtime.runner;

import java.util.Map;

/** Raw parameter values by source, lowest precedence first. */
public record ParameterSources(Map<String, String> config, Map<String, String> file, Map<String, String> cli) {}
