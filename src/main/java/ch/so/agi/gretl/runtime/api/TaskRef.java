package ch.so.agi.gretl.runtime.api;

/** Reference to a task by its id. */
public record TaskRef(String id) {}
