package ch.so.agi.gretl.runtime.groovy;

/** A position in a job script. */
public record SourceLocation(String file, int line, int column) {}
