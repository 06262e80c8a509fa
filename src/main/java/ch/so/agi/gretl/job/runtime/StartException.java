/*
 * Exception that stops a command before it runs. It holds the process exit code and optional
 * diagnostic details: a diagnostic code (CLI_ERROR unless given), a field, a task and a source.
 * The shorter constructors leave the cause or all details null.
 */
package ch.so.agi.gretl.job.runtime;

/** A command could not start; carries the exit code and the diagnostic details. */
public final class StartException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final int code;
  private final String diagnosticCode, field, task, source;
  public StartException(int code, String message) { this(code, message, null); }
  public StartException(int code, String message, Throwable cause) { this(code, message, cause, "CLI_ERROR", null, null, null); }
  public StartException(int code, String message, Throwable cause, String diagnosticCode, String field, String task, String source) {
    super(message, cause);
    // A null diagnostic code is replaced by CLI_ERROR, so diagnosticCode() never returns null.
    this.code = code; this.diagnosticCode = diagnosticCode == null ? "CLI_ERROR" : diagnosticCode;
    this.field = field; this.task = task; this.source = source;
  }
  public int code() { return code; }
  public String diagnosticCode() { return diagnosticCode; }
  public String field() { return field; }
  public String task() { return task; }
  public String source() { return source; }
}
