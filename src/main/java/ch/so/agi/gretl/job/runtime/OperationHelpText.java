package ch.so.agi.gretl.job.runtime;

/** How help texts show values. */
public final class OperationHelpText {
  private OperationHelpText() {}
  /** Text is quoted so that an empty or blank default stays visible. */
  public static String displayDefault(Object value) {
    return value instanceof CharSequence text ? "\"" + text + "\"" : String.valueOf(value);
  }
}
