package ch.so.agi.gretl.runtime.runner;

import java.util.Optional;

/** A job parameter; PATH values resolve against the start directory. */
public record ParameterDefinition(String name, Type type, boolean required, Optional<Object> defaultValue, String description) {
  public enum Type { STRING, INTEGER, BOOLEAN, PATH }
}
