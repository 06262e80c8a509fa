/*
 * Validates an already parsed JSON bundle and turns it into source and entry records, rejecting
 * any mismatch with IllegalArgumentException. parse first checks the exact top-level field set and
 * the hash. It then collects the sources into an ordered map from id to class name. Finally it
 * maps each entry's sourceId through that map to build either a fragment Entry or a
 * CompiledProjectScript. The private helpers objects, text and sourceId do the per-field checks,
 * and the resulting lists keep input order.
 */
package ch.so.agi.gretl.runtime.groovy.fragment;

import ch.so.agi.gretl.runtime.groovy.project.CompiledProjectScript;
import ch.so.agi.gretl.runtime.groovy.project.ProjectPath;
import ch.so.agi.gretl.runtime.groovy.project.ProjectSourceNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The compiled scripts of a job JAR. JSON: {@code {"sha256": hex, "sources": [{"sourceId", "className"}],
 * "entries": [{"sourceId"}]}}; project mode adds {@code "settings": id} and gives each entry a {@code "projectPath"}.
 * Entries are {@link FragmentGraphResolver.Entry} (single mode, exactly one) or {@link CompiledProjectScript}.
 */
public record CompiledScriptBundle(List<Source> sources, List<Record> entries, boolean projectMode, String settingsId, String sha256) {
  public record Source(String sourceId, String className) {}

  public static CompiledScriptBundle parse(Object json, boolean projectMode) {
    // Key sets must match exactly, so a missing or extra field fails; single mode forbids
    // settings.
    if (!(json instanceof Map<?, ?> bundle) || !bundle.keySet().equals(projectMode
        ? Set.of("sha256", "settings", "sources", "entries") : Set.of("sha256", "sources", "entries")))
      throw new IllegalArgumentException("Invalid bundle fields");
    String hash = text(bundle, "sha256");
    if (!hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid bundle sha256");
    Map<String, String> classes = new LinkedHashMap<>();
    // put returns the earlier class when a sourceId repeats, which is how duplicate ids are
    // caught.
    for (Map<?, ?> source : objects(bundle, "sources", Set.of("sourceId", "className")))
      if (classes.put(sourceId(source, "sourceId"), text(source, "className")) != null) throw new IllegalArgumentException("Duplicate bundle source");
    // Two ids mapping to one class name make the value set smaller than the map.
    if (new HashSet<>(classes.values()).size() != classes.size()) throw new IllegalArgumentException("Duplicate bundle class");
    List<Record> entries = new ArrayList<>();
    Set<ProjectPath> projects = new HashSet<>();
    for (Map<?, ?> entry : objects(bundle, "entries", projectMode ? Set.of("projectPath", "sourceId") : Set.of("sourceId"))) {
      String id = text(entry, "sourceId"), type = classes.get(id);
      if (type == null) throw new IllegalArgumentException("Unknown bundle entry: " + id);
      // Single mode never reads projectPath; the key-set check already rejects it there.
      if (!projectMode) { entries.add(new FragmentGraphResolver.Entry(id, type)); continue; }
      ProjectPath path = ProjectPath.parseQualified(text(entry, "projectPath"));
      // Each project path may appear only once; a second entry for :a fails here.
      if (!projects.add(path)) throw new IllegalArgumentException("Duplicate bundle project: " + path);
      entries.add(new CompiledProjectScript(path, type, id, ProjectSourceNames.virtualGroovyName(path)));
    }
    if (!projectMode && entries.size() != 1) throw new IllegalArgumentException("Single bundle needs one entry");
    // Sources keep their JSON order through the LinkedHashMap; settings is checked as a normalized
    // path like any sourceId.
    return new CompiledScriptBundle(classes.entrySet().stream().map(source -> new Source(source.getKey(), source.getValue())).toList(),
        List.copyOf(entries), projectMode, projectMode ? sourceId(bundle, "settings") : null, hash);
  }

  private static List<Map<?, ?>> objects(Map<?, ?> map, String key, Set<String> fields) {
    // A missing key, a non-list and an empty list all fail the same way.
    if (!(map.get(key) instanceof List<?> list) || list.isEmpty()) throw new IllegalArgumentException("Bundle " + key + ": non-empty list expected");
    List<Map<?, ?>> result = new ArrayList<>();
    for (Object item : list) {
      if (!(item instanceof Map<?, ?> object) || !object.keySet().equals(fields)) throw new IllegalArgumentException("Bundle " + key + ": fields " + fields + " expected");
      result.add(object);
    }
    return result;
  }

  private static String text(Map<?, ?> map, String key) {
    if (map.get(key) instanceof String text && !text.isBlank()) return text;
    throw new IllegalArgumentException("Bundle " + key + ": text expected");
  }

  /** A normalized path inside the job root. */
  private static String sourceId(Map<?, ?> map, String key) {
    String id = text(map, key);
    // Resolving against an empty script yields the normalized id with slashes, so only ids already
    // in that form pass: a/./b.groovy becomes a/b.groovy and is rejected, as are ids starting with
    // .., absolute ones and ones with backslashes.
    if (!id.equals(FragmentGraphResolver.resolve("", id))) throw new IllegalArgumentException("Invalid bundle path: " + id);
    return id;
  }
}
