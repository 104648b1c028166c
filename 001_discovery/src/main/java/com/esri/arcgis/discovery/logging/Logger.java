package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends log lines to a file in the log folder; STAT entries go to a file of the same name in the
 * statistics folder.
 */
public class Logger {
  /** The time stamp of a log line. */
  public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss,SSS";
  private final File logFile;
  private final File statsFile;
  private final Level level;

  Logger(String name, String logDir, String statsDir, Level level) {
    this.logFile = new File(logDir, name + ".log");
    this.statsFile = new File(statsDir, name + ".log");
    this.level = level;
  }

  public Level getLevel() {
    return level;
  }

  public void debug(String message) {
    write(Level.DEBUG, 0, message);
  }

  public void debug(Throwable t) {
    write(Level.DEBUG, 0, ExceptionUtil.getExceptionString(t));
  }

  public void log(Level level, LogCode code) {
    write(level, code.value(), code.message());
  }

  public void log(Level level, LogCode code, double elapsed) {
    write(level, code.value(), code.message() + " " + elapsed);
  }

  public void log(Level level, LogCode code, Exception e) {
    write(level, code.value(), code.message() + " " + e);
  }

  public void log(Level level, LogCode code, String... details) {
    log(level, code, null, null, -1.0, details);
  }

  public void log(Level level, LogCode code, Object source, String user, double elapsed,
      String... details) {
    StringBuilder line = new StringBuilder(code.message());
    if (user != null) {
      line.append(" user=").append(user);
    }
    if (elapsed >= 0) {
      line.append(" elapsed=").append(elapsed);
    }
    for (String detail : details == null ? new String[0] : details) {
      line.append(' ').append(detail);
    }
    write(level, code.value(), line.toString());
  }

  private void write(Level entryLevel, int code, String message) {
    File target = entryLevel == Level.STAT ? statsFile : logFile;
    if (entryLevel != Level.STAT && entryLevel.compareTo(level) > 0) {
      return;
    }
    String stamp = new SimpleDateFormat(DATE_PATTERN).format(new Date());
    synchronized (Logger.class) {
      target.getParentFile().mkdirs();
      try (Writer out = new FileWriter(target, true)) {
        out.write(stamp + " " + entryLevel + " " + code + " " + message + System.lineSeparator());
      } catch (IOException e) {
        System.err.println(entryLevel + " " + code + " " + message);
      }
    }
  }
}
