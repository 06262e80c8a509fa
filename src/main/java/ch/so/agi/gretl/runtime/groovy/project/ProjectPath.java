/*
 * Parses and prints colon-separated project paths, holding the segments in an unmodifiable copy so
 * a path cannot change after construction.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import java.util.List;
import java.util.regex.Pattern;

/** A project (or task) path such as {@code :a:b}; {@code :} is the root project. */
public record ProjectPath(List<String> segments) {
  private static final Pattern SEGMENT = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*");
  public ProjectPath { segments = List.copyOf(segments); }

  public static ProjectPath parseQualified(String text) {
    if (text == null || !text.startsWith(":")) throw new IllegalArgumentException("Invalid project path: " + text);
    // split with limit -1 keeps empty segments, so :a: yields an empty trailing segment that fails
    // the pattern below, as does ::; a lone : gives the root's empty list.
    List<String> parts = text.equals(":") ? List.of() : List.of(text.substring(1).split(":", -1));
    if (!parts.stream().allMatch(part -> SEGMENT.matcher(part).matches())) throw new IllegalArgumentException("Invalid project path: " + text);
    return new ProjectPath(parts);
  }

  public boolean isRoot() { return segments.isEmpty(); }

  @Override public String toString() { return ":" + String.join(":", segments); }
}
