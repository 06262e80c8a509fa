/*
 * Reports an invalid project layout or target as a GroovyDslException with a code, message, script
 * position and cause, passing null for the parent's other two arguments.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

/** A project job's layout or target is invalid. */
public class ProjectException extends GroovyDslException {
  private static final long serialVersionUID = 1L;
  public ProjectException(String code, String message, SourceLocation source, Throwable cause) {
    super(code, message, null, null, source, cause);
  }
}
