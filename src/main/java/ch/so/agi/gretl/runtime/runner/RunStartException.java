package ch.so.agi.gretl.runtime.runner;

/** The run could not start: its work directory or workspace could not be prepared. */
public class RunStartException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public RunStartException(String message, Throwable cause) { super(message, cause); }
}
