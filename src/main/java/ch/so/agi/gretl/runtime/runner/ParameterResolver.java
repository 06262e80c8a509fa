/*
 * Resolves each parameter the job declares, in declaration order. It takes the first value found
 * in the CLI map, the params-file map, the config map, then the declared default, and converts
 * that value to the parameter's type. Unknown names in the CLI or params file fail before any
 * value is converted. A required parameter without a value throws in RUN mode and is only listed
 * as missing in CHECK mode.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Resolves parameter values: CLI, else params file, else config, else default; converted by type. */
public final class ParameterResolver {
  private final Path startCwd;
  private final Locale locale;

  public ParameterResolver(Path startCwd, Locale locale) { this.startCwd = startCwd; this.locale = locale; }

  public ResolvedParameters resolve(JobDefinition definition, ParameterSources sources, ParameterMode mode) {
    Map<String, ParameterDefinition> byName = new LinkedHashMap<>();
    definition.parameters().forEach(parameter -> byName.put(parameter.name(), parameter));
    // Config entries the job does not define are ignored, since one config serves many jobs.
    for (Map<String, String> source : List.of(sources.cli(), sources.file())) {
      for (String name : source.keySet())
        if (!byName.containsKey(name)) throw new ParameterException("PARAMETER_UNKNOWN", name, Messages.format(locale, "parameter.unknown", name));
    }
    Map<String, Object> values = new LinkedHashMap<>();
    List<String> missing = new ArrayList<>();
    for (ParameterDefinition parameter : byName.values()) {
      String name = parameter.name();
      // Nested getOrDefault gives the CLI precedence; for example, CLI p=1 and config p=2 yield 1.
      String raw = sources.cli().getOrDefault(name, sources.file().getOrDefault(name, sources.config().get(name)));
      // Defaults are converted as well, so a default given as text or as a number ends up in the
      // same type as a supplied value.
      Object value = raw != null ? convert(parameter, raw) : parameter.defaultValue().map(v -> convert(parameter, v)).orElse(null);
      // A parameter with neither a value nor a default is left out of values, not stored as null.
      if (value != null) values.put(name, value);
      else if (parameter.required() && mode == ParameterMode.RUN)
        throw new ParameterException("PARAMETER_REQUIRED", name, Messages.format(locale, "parameter.required", name));
      else if (parameter.required()) missing.add(name);
    }
    return new ResolvedParameters(values, missing);
  }

  private Object convert(ParameterDefinition parameter, Object raw) {
    String text = raw.toString().trim();
    try {
      return switch (parameter.type()) {
        // STRING keeps the raw text untrimmed, unlike the other types.
        case STRING -> raw.toString();
        // Numbers are narrowed with longValue, so 2.9 becomes 2; text is trimmed and must parse as
        // a long.
        case INTEGER -> raw instanceof Number number ? number.longValue() : Long.parseLong(text);
        case BOOLEAN -> {
          if (raw instanceof Boolean bool) yield bool;
          // Only true or false pass, in any case and after trimming; Boolean.parseBoolean alone
          // would read any other text as false.
          if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) throw new IllegalArgumentException(text);
          yield Boolean.parseBoolean(text);
        }
        // A relative path resolves against the start directory, so data/../in.csv from /work
        // becomes /work/in.csv; an absolute path is only normalized.
        case PATH -> startCwd.resolve(raw.toString()).toAbsolutePath().normalize();
      };
    } catch (RuntimeException exception) {
      // Catching RuntimeException covers NumberFormatException, the IllegalArgumentException above
      // and InvalidPathException, and reports each with the name, lower-case type and raw value.
      throw new ParameterException("PARAMETER_INVALID", parameter.name(), Messages.format(locale, "parameter.invalid",
          parameter.name(), parameter.type().name().toLowerCase(Locale.ROOT), raw));
    }
  }
}
