package ch.so.agi.gretl.runtime.groovy.fragment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Resolves {@code apply from:} paths to source ids (paths relative to the job root, with {@code /}) and tracks the
 * scripts being run to find apply cycles. The source form compiles each id's file, the compiled form looks its
 * class up; either way the function returns null for an unknown id, and each id is asked once.
 */
public final class FragmentGraphResolver {
  /** A single-mode entry script of a compiled bundle. */
  public record Entry(String sourceId, String className) {}

  private final Function<String, Class<?>> classes;
  private final Map<String, Class<?>> resolved = new HashMap<>();
  private final List<String> active = new ArrayList<>();

  public FragmentGraphResolver(Function<String, Class<?>> classes) { this.classes = classes; }

  /** The source id of {@code path} applied from script {@code from}; null when blank, absolute or outside the root. */
  public static String resolve(String from, String path) {
    if (path == null || path.isBlank() || path.contains("\\") || path.startsWith("/") || Path.of(path).isAbsolute()) return null;
    Path parent = Path.of(from).getParent();
    Path id = (parent == null ? Path.of(path) : parent.resolve(path)).normalize();
    return id.toString().isEmpty() || id.startsWith("..") ? null : id.toString().replace('\\', '/');
  }

  public Class<?> scriptClass(String id) {
    if (!resolved.containsKey(id)) resolved.put(id, classes.apply(id));
    return resolved.get(id);
  }

  /** The scripts from {@code id}'s first run to {@code id} again, or null when applying it closes no cycle. */
  public List<String> cycle(String id) {
    int start = active.indexOf(id);
    if (start < 0) return null;
    List<String> cycle = new ArrayList<>(active.subList(start, active.size()));
    cycle.add(id);
    return cycle;
  }

  public void enter(String id) { active.add(id); }

  public void exit() { active.removeLast(); }
}
