package ch.so.agi.gretl.runtime.api;

/** Why a run was cancelled. */
public enum CancelReason { REQUESTED, TIMEOUT }
