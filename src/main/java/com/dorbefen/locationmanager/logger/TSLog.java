/*
 * Holds the shared SLF4J logger, builds the framed and prefixed strings used in log messages, and
 * sets the logger's level and the days of history to keep. Setting the level casts the logger to
 * Logback's class, so Logback must be the SLF4J backend.
 */
package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;

import com.dorbefen.locationmanager.d.SettingsStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The location manager's log: formats its messages and sets its level.
 */
public class TSLog {

  public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

  /**
   * Indexed by the numeric level from setLogLevel, so this order must match that mapping.
   */
  private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

  /**
   * Holds the store's default until setMaxHistory replaces it.
   */
  private static int maxHistory = SettingsStore.DEFAULT_MAX_HISTORY;

  /**
   * Leading and trailing newlines frame the title between dashed rules.
   */
  public static String header(String title) {
    return "\n+-------------------------------------\n| " + title + "\n+-------------------------------------\n";
  }

  public static String boxRow(String text) {
    return "| " + text + "\n";
  }

  public static String warn(String message) {
    return "[WARN] " + message;
  }

  public static String error(String message) {
    return "[ERROR] " + message;
  }

  // 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
  public static void setLogLevel(int level) {
    ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[Math.max(0, Math.min(level, LEVELS.length - 1))]);
  }

  // Days of log history to keep.
  public static void setMaxHistory(int days) {
    maxHistory = days;
  }
}
