/*
 * Redirects Logback output into a LoggingPipeline while the bridge is open. install sets the root
 * and per-library levels from the config, remembering each logger's prior level. It detaches the
 * root's existing appenders and attaches one appender that turns each record into a
 * gretl.library.log event. close undoes these steps, so each install must be paired with a close.
 */
package ch.so.agi.gretl.runtime.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.so.agi.gretl.runtime.api.LogLevel;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends library log records into the pipeline instead of Logback's own appenders, which are detached from
 * the root logger meanwhile (the pipeline owns stderr); close restores appenders and levels.
 */
public final class LogbackBridge {
  private final Logger root;
  private final List<Appender<ILoggingEvent>> detached = new ArrayList<>();
  private final Map<Logger, Level> levels = new HashMap<>();
  private AppenderBase<ILoggingEvent> appender;

  private LogbackBridge(Logger root) { this.root = root; }

  public static LogbackBridge install(LoggingPipeline pipeline, LoggingConfig config) {
    ILoggerFactory factory = LoggerFactory.getILoggerFactory();
    // Requires Logback to be the SLF4J backend; otherwise install fails, naming the factory class
    // it found.
    if (!(factory instanceof LoggerContext context)) throw new IllegalStateException(factory.getClass().getName());
    LogbackBridge bridge = new LogbackBridge(context.getLogger(Logger.ROOT_LOGGER_NAME));
    // Root is set first, so a library entry naming the root logger still finds the original root
    // level already recorded.
    bridge.level(bridge.root, config.level());
    config.libraryLevels().forEach((name, level) -> bridge.level(context.getLogger(name), level));
    // Appenders are collected first and then detached; close reattaches this same list.
    bridge.root.iteratorForAppenders().forEachRemaining(bridge.detached::add);
    bridge.detached.forEach(bridge.root::detachAppender);
    bridge.appender = new AppenderBase<>() {
      @Override protected void append(ILoggingEvent record) {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("logger", record.getLoggerName());
        IThrowableProxy thrown = record.getThrowableProxy();
        if (thrown != null) attributes.put("exception", thrown.getClassName() + ": " + thrown.getMessage());
        // The Logback level name is looked up as a LogLevel constant, so each level reaching here
        // needs a same-named constant or valueOf throws.
        pipeline.emit(pipeline.event("gretl.library.log", LogLevel.valueOf(record.getLevel().toString()),
            record.getFormattedMessage(), 0, attributes));
      }
    };
    bridge.appender.setContext(context);
    bridge.appender.start();
    bridge.root.addAppender(bridge.appender);
    return bridge;
  }

  private void level(Logger logger, LogLevel level) {
    // putIfAbsent keeps the first, original level when a logger is set twice; a null original
    // restores level inheritance on close.
    levels.putIfAbsent(logger, logger.getLevel());
    logger.setLevel(Level.toLevel(level.name()));
  }

  public void close() {
    root.detachAppender(appender);
    appender.stop();
    detached.forEach(root::addAppender);
    levels.forEach(Logger::setLevel);
  }
}
