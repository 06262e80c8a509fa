/*
 * Asks ServiceLoader for every SLF4J service provider visible to the given class loader. It throws
 * IllegalStateException unless that list is exactly Logback's provider, and a broken provider
 * declaration is rethrown the same way.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.qos.logback.classic.spi.LogbackServiceProvider;
import org.slf4j.spi.SLF4JServiceProvider;

import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/** Checks that Logback is the one SLF4J provider. */
public final class ProviderInventory {
  private ProviderInventory() {}

  /** The exception's message names the providers found. */
  public static void verify(ClassLoader loader) {
    List<String> found;
    try {
      // type() reads each provider's class name from the stream without instantiating the
      // provider.
      found = ServiceLoader.load(SLF4JServiceProvider.class, loader).stream().map(p -> p.type().getName()).toList();
    } catch (ServiceConfigurationError error) {
      throw new IllegalStateException(error.getMessage(), error);
    }
    // Comparing against a one-element list fails for zero providers, for Logback beside any other
    // provider, and for Logback listed twice; with none the message is [].
    if (!found.equals(List.of(LogbackServiceProvider.class.getName()))) throw new IllegalStateException(found.toString());
  }
}
