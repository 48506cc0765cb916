/*
 * Rebuilds the logback setup from scratch: it resets the context, then attaches to the root
 * logger, at TRACE, a logcat appender and, with storage permission, a rolling file appender
 * writing log.log in the given directory. The file appender rolls over by date into zip archives
 * and keeps a bounded history. Each encoder and the rolling policy are started before their
 * appender, since logback components do nothing until started.
 */
package android.taxi.util;

import android.taxi.permission.PermissionManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * Sets the logback configuration for logging to text file and logcat.
 */
public class LogbackConfigurator {

  public static void setup(String path) {
    LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
    // Reset drops appenders from any earlier setup, so a repeated call does not duplicate output.
    loggerContext.reset();
    File logFileDir = new File(path, "log.log");
    File logForwarding = new File(path, "log-%d.log.zip");
    Logger logbackLogger;

    // The parent is the given directory itself. Its creation happens even without storage
    // permission, and a failure throws.
    File parent = logFileDir.getParentFile();

    if (parent != null && !parent.exists()) {
      if (!parent.mkdirs()) {
        throw new IllegalStateException("Couldn't create dir: " + parent);
      }
    }

    // Without storage permission the file appender is not started or attached, so only logcat
    // gets output.
    boolean storagePermission = PermissionManager.checkStoragePermission();

    RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();
    fileAppender.setAppend(true);
    fileAppender.setContext(loggerContext);
    fileAppender.setFile(logFileDir.getAbsolutePath());

    TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
    rollingPolicy.setContext(loggerContext);
    // Archive-Logfiles nur 21 Tage behalten 21 logs
    rollingPolicy.setParent(fileAppender);
    // A %d with no format rolls daily, and the .zip suffix makes logback compress each archive.
    rollingPolicy.setFileNamePattern(logForwarding.getAbsolutePath());
    rollingPolicy.setMaxHistory(21);
    rollingPolicy.start();

    fileAppender.setRollingPolicy(rollingPolicy);
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setPattern("%d %-5level %logger{12} - %msg%n");
    encoder.setContext(loggerContext);
    encoder.start();

    fileAppender.setEncoder(encoder);
    logbackLogger = (Logger) LoggerFactory.getLogger("ROOT");
    logbackLogger.setLevel(Level.TRACE);
    if (storagePermission) {
      fileAppender.start();
      logbackLogger.addAppender(fileAppender);
    }

    LogcatAppender logcatAppender = new LogcatAppender();
    PatternLayoutEncoder tagEncoder = new PatternLayoutEncoder();
    // %logger{0} yields only the last part of the logger name, used as the logcat tag.
    tagEncoder.setPattern("%logger{0}");

    tagEncoder.setContext(loggerContext);
    tagEncoder.start();
    logcatAppender.setTagEncoder(tagEncoder);

    PatternLayoutEncoder messageEncoder = new PatternLayoutEncoder();
    // The logcat message prefixes each entry with the thread name.
    messageEncoder.setPattern("[ %thread ] %msg%n");

    messageEncoder.setContext(loggerContext);
    messageEncoder.start();
    logcatAppender.setEncoder(messageEncoder);
    logcatAppender.start();
    logbackLogger.addAppender(logcatAppender);
  }
}
