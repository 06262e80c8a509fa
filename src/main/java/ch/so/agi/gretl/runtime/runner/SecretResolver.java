package ch.so.agi.gretl.runtime.runner;

/** Resolves a secret alias to its value. */
@FunctionalInterface
public interface SecretResolver {
  String resolve(String alias);
}
