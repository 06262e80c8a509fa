package ch.so.agi.gretl.runtime.runner;

/** RUN fails on a missing required parameter; CHECK lists it. */
public enum ParameterMode { RUN, CHECK }
