package ch.so.agi.gretl.runtime.groovy.project;

import java.util.stream.Collectors;

/** Source-unit names under which project scripts are compiled; their class names tell the projects apart. */
public final class ProjectSourceNames {
  private ProjectSourceNames() {}

  /**
   * {@code :} gives {@code project.groovy}, {@code :a:my-lib} gives {@code project__a__my_hlib.groovy}: segments
   * follow {@code __}, inside them {@code _} is written {@code _u} and {@code -} {@code _h}, so each name is unique and
   * a plain Java identifier (Groovy would otherwise turn {@code -} into {@code _}).
   */
  public static String virtualGroovyName(ProjectPath path) {
    return "project" + path.segments().stream().map(segment -> "__" + segment.replace("_", "_u").replace("-", "_h"))
        .collect(Collectors.joining()) + ".groovy";
  }
}
