package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.nio.file.Path;
import java.util.Locale;

/** What a job script sees while its definition loads. */
public record DefinitionEnvironment(OperationRegistry registry, Path jobRoot, Path startCwd, UserMessageSink sink, Locale locale) {}
