package ch.so.agi.gretl.runtime.api;

/** An operation that jobs call by its symbol; external libraries register it for ServiceLoader. */
public interface Operation<Q, R> {
  String id();
  String symbol();
  Class<Q> requestType();
  Class<R> resultType();
  R execute(Q request, TaskContext context) throws Exception;
}
