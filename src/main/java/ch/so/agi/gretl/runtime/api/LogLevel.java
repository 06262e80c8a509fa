package ch.so.agi.gretl.runtime.api;

/** Severity of an event, lowest first. */
public enum LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
