package ch.so.agi.gretl.runtime.logging;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.LogLevel;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/** The one-line text form of problems and events: time, level, code or event name, message, details. */
public final class TextFormatter {
  private final Locale locale;

  public TextFormatter(Locale locale) { this.locale = locale; }

  public String formatProblem(Instant time, String code, String taskId, String message, Map<String, String> details) {
    return line(time, LogLevel.ERROR, code, taskId, message, details);
  }

  /** The task id leads the details; line breaks become spaces. */
  String line(Instant time, LogLevel level, String name, String taskId, String message, Map<String, String> details) {
    Map<String, String> all = new LinkedHashMap<>();
    if (taskId != null) all.put(Messages.get(locale, "log.field.task"), taskId);
    all.putAll(details);
    String tail = all.isEmpty() ? "" : all.entrySet().stream().map(d -> d.getKey() + ": " + d.getValue())
        .collect(Collectors.joining(", ", " (", ")"));
    return (time + " " + level + " " + name + ": " + message + tail).replaceAll("\\R", " ");
  }
}
