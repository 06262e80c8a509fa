package ch.so.agi.gretl.runtime.logging;

import java.nio.file.Path;

/** Counts of the pipeline for the report; eventFile is null without an event file. */
public record LoggingState(long eventsWritten, long eventsDropped, long recordsTruncated, Path eventFile, long eventFileBytes) {}
