package ch.so.agi.gretl.runtime.groovy;

/** A job script does not compile or misuses the DSL; names the script file and line. */
public class GroovyDslException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final String code, fieldName, taskId;
  private final transient SourceLocation source;
  public GroovyDslException(String code, String message, String fieldName, String taskId, SourceLocation source, Throwable cause) {
    super(message, cause);
    this.code = code; this.fieldName = fieldName; this.taskId = taskId; this.source = source;
  }
  public String code() { return code; }
  public String fieldName() { return fieldName; }
  public String taskId() { return taskId; }
  public SourceLocation source() { return source; }
}
