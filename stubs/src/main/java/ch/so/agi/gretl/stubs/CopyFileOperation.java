/* Stand-in for the external operation libraries, which no registry serves: it does a real file copy. */
package ch.so.agi.gretl.stubs;

import ch.so.agi.gretl.runtime.api.Operation;
import ch.so.agi.gretl.runtime.api.TaskContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** copyFile(from: relative to the job root, to: relative to the run's work directory); returns the bytes copied. */
public final class CopyFileOperation implements Operation<CopyFileOperation.Request, Long> {

  /** The named arguments of copyFile. */
  public record Request(String from, String to) {}

  @Override public String id() { return "stub.copyFile"; }
  @Override public String symbol() { return "copyFile"; }
  @Override public Class<Request> requestType() { return Request.class; }
  @Override public Class<Long> resultType() { return Long.class; }

  @Override public Long execute(Request request, TaskContext context) throws Exception {
    Path source = context.jobRoot().resolve(request.from()).normalize();
    Path target = context.workDir().resolve(request.to()).normalize();
    if (!source.startsWith(context.jobRoot()) || !target.startsWith(context.workDir()))
      throw new IllegalArgumentException("copyFile: path leaves its root: " + request);
    if (target.getParent() != null) Files.createDirectories(target.getParent());
    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    return Files.size(target);
  }
}
