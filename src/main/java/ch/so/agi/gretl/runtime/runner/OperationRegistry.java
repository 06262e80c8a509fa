/*
 * Discovers Operation implementations through ServiceLoader, sorts them by id, and throws if any
 * id or any symbol occurs twice. Lookups then scan the sorted, unmodifiable list by symbol. The
 * constructor is private and load is the only factory, so each instance has passed the duplicate
 * check.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.Operation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

/** The operations found with ServiceLoader, sorted by id. */
public final class OperationRegistry {
  private final List<Operation<?, ?>> operations;

  private OperationRegistry(List<Operation<?, ?>> operations) { this.operations = List.copyOf(operations); }

  @SuppressWarnings({"rawtypes", "unchecked"})
  public static OperationRegistry load(ClassLoader classLoader, Locale locale) {
    List<Operation<?, ?>> operations = new ArrayList<>();
    for (Operation operation : ServiceLoader.load(Operation.class, classLoader)) operations.add(operation);
    // Sorting by id makes the list order independent of the order the class path yields.
    operations.sort(Comparator.comparing(Operation::id));
    Set<String> ids = new HashSet<>(), symbols = new HashSet<>();
    for (Operation<?, ?> operation : operations) {
      // When the id is already taken, the short-circuit skips adding the symbol; either clash
      // throws, naming the later operation's id and symbol.
      if (!ids.add(operation.id()) || !symbols.add(operation.symbol()))
        throw new DefinitionException("OPERATION_DUPLICATE", Messages.format(locale, "operation.duplicate", operation.id(), operation.symbol()));
    }
    return new OperationRegistry(operations);
  }

  public List<Operation<?, ?>> all() { return operations; }

  /**
   * Symbols are unique after load, so at most one operation matches.
   */
  public Optional<Operation<?, ?>> find(String symbol) {
    return operations.stream().filter(operation -> operation.symbol().equals(symbol)).findFirst();
  }
}
