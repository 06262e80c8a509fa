/*
 * Unchecked exception for an invalid job definition that carries a machine-readable code beside
 * the message and optionally a source location; FailureInfo copies the code into run failures.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import java.util.Optional;

/** The job's definition is invalid (unknown target, cycle, duplicate operation). */
public class DefinitionException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final String code;
  /**
   * Because the field is transient, it is not serialized, so after deserialization failureSource
   * returns empty.
   */
  private final transient SourceLocation source;
  public DefinitionException(String code, String message) { this(code, message, null); }
  public DefinitionException(String code, String message, SourceLocation source) {
    super(message); this.code = code; this.source = source;
  }
  public String code() { return code; }
  public Optional<SourceLocation> failureSource() { return Optional.ofNullable(source); }
}
