package ch.so.agi.gretl.runtime.runner;

/** A relation between two selected tasks: from declares it on to. */
public record PlanEdge(String from, String to, EdgeType type) {
  public enum EdgeType { DEPENDS_ON, FINALIZED_BY, AFTER }
}
