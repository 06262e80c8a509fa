/*
 * Flattens any Throwable into its class name, message and code, taking the code from the three
 * exception types that carry one; any other throwable gets a null code.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.runtime.groovy.GroovyDslException;

/** Type, message and code (null when none) of a failure. */
public record FailureInfo(String type, String message, String code) {
  public static FailureInfo from(Throwable throwable) {
    String code = switch (throwable) {
      case DefinitionException e -> e.code();
      case ParameterException e -> e.code();
      case GroovyDslException e -> e.code();
      default -> null;
    };
    // A null getMessage becomes a null message.
    return new FailureInfo(throwable.getClass().getName(), throwable.getMessage(), code);
  }
}
