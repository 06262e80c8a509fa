package ch.so.agi.gretl.runtime.runner;

/** When a run's work directory is kept. */
public enum KeepWork { NEVER, ON_FAILURE, ALWAYS }
