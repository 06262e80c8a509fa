/*
 * Unchecked exception for a parameter problem that carries a machine-readable code and the
 * offending parameter's name beside the message; FailureInfo copies the code.
 */
package ch.so.agi.gretl.runtime.runner;

/** A parameter value is missing, unknown or invalid. */
public class ParameterException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final String code, parameterName;
  public ParameterException(String code, String parameterName, String message) {
    super(message); this.code = code; this.parameterName = parameterName;
  }
  public String code() { return code; }
  public String parameterName() { return parameterName; }
}
