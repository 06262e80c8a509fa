/*
 * Test operation with symbol upper. The script call upper(text: ...) fills the Request record's
 * text component, and execute ignores the context. Locale.ROOT keeps the upper-casing the same
 * under every default locale.
 */
package ch.so.agi.gretl.job;

import ch.so.agi.gretl.runtime.api.Operation;
import ch.so.agi.gretl.runtime.api.TaskContext;
import java.util.Locale;

/** Test operation registered for ServiceLoader: upper(text: ...) returns the text in upper case. */
public final class UpperOperation implements Operation<UpperOperation.Request, String> {
  public record Request(String text) {}
  @Override public String id() { return "test.upper"; }
  @Override public String symbol() { return "upper"; }
  @Override public Class<Request> requestType() { return Request.class; }
  @Override public Class<String> resultType() { return String.class; }
  @Override public String execute(Request request, TaskContext context) { return request.text().toUpperCase(Locale.ROOT); }
}
