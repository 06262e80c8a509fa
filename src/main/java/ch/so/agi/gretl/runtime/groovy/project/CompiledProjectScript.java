package ch.so.agi.gretl.runtime.groovy.project;

/** A project's compiled script: its class, the script it came from and the source-unit name it was compiled under. */
public record CompiledProjectScript(ProjectPath projectPath, String entryClass, String entryScript, String virtualName) {}
