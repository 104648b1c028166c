package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Appends log lines, {@code <time stamp> <level> <code> <message>}, to the file
 * {@code <name>.log} in the log folder; STAT entries go to a file of the same name in the
 * statistics folder. The site's log settings, once {@link #configure configured}, set the log
 * folder and the level of every logger.
 */
public class Logger {
  /** The time stamp of a log line. */
  public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss,SSS";
  /**
   * 86,400,000 ms.
   */
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
  /**
   * Volatile so that a configure on one thread is seen by writers on every thread. It is null
   * until the first configure.
   */
  private static volatile LogConfig siteConfig;
  private final String name;
  private final String logDir;
  private final File statsFile;
  private final Level level;

  Logger(String name, String logDir, String statsDir, Level level) {
    this.name = name;
    this.logDir = logDir;
    this.statsFile = new File(statsDir, name + ".log");
    this.level = level;
  }

  /**
   * Makes the site's log settings those of every logger: the log folder, the level, and the
   * maximum age in days of the log files, older ones of the log folder (outside the statistics
   * folder) being deleted now.
   *
   * @param config settings with their log folder set
   */
  public static void configure(LogConfig config) {
    siteConfig = config;
    // The product is computed in long. 90 days is 7,776,000,000 ms, which would overflow an int.
    long oldest = System.currentTimeMillis() - config.getMaxLogFileAge() * DAY_MILLIS;
    // A null log folder makes Paths.get throw.
    for (Path file : logFiles(config.getLogDir())) {
      if (file.toFile().lastModified() < oldest) {
        // The result is ignored; a file that cannot be deleted stays until the next configure.
        file.toFile().delete();
      }
    }
  }

  /**
   * The statistics files under a path of the statistics folder ("" for all, else '/' and the
   * '/'-separated path, such as {@code /Maps/Roads.MapServer}), matched in any case, as the
   * services web app names its loggers after the request's URL.
   */
  public static List<Path> statsFiles(String path) {
    Path stats = Paths.get(PathFinder.getDefaultStatsDir());
    // A '/' is appended to both sides, so "/Maps/Roads" matches "/Maps/Roads.log" and
    // "/Maps/Roads/x.log" but not "/Maps/Roads2.log". The path "" becomes "/", which matches every
    // file.
    String under = path.toLowerCase() + "/";
    try (Stream<Path> walk = Files.walk(stats)) {
      return walk.filter(file -> {
        String name = "/" + stats.relativize(file).toString().replace(File.separatorChar, '/').toLowerCase();
        return name.endsWith(".log") && (name.substring(0, name.length() - 4) + "/").startsWith(under);
      }).collect(Collectors.toList());
    } catch (IOException | UncheckedIOException e) {
      return new ArrayList<Path>();
    }
  }

  /** The log files ({@code *.log}) under a log folder, outside the statistics folder; none without the folder. */
  public static List<Path> logFiles(String logDir) {
    Path dir = Paths.get(logDir).toAbsolutePath();
    Path stats = Paths.get(PathFinder.getDefaultStatsDir()).toAbsolutePath();
    if (!Files.isDirectory(dir)) {
      return new ArrayList<Path>();
    }
    try (Stream<Path> files = Files.walk(dir)) {
      // Both paths are absolute, so startsWith compares like with like. It compares whole name
      // elements, so "/logs/statsx" is not taken to be under "/logs/stats".
      return files.filter(file -> file.toString().endsWith(".log") && !file.startsWith(stats) && Files.isRegularFile(file))
          .collect(Collectors.toList());
    } catch (IOException | UncheckedIOException e) {
      return new ArrayList<Path>();
    }
  }

  /** The log settings in effect: the site's, else this logger's folder and level. */
  public LogConfig getConfig() {
    // Read once, so a concurrent configure cannot switch settings partway through a call.
    LogConfig config = siteConfig;
    if (config == null) {
      // An unconfigured logger builds a fresh config on each call.
      config = new LogConfig();
      config.setLogDir(logDir);
      config.setLogLevel(level);
    }
    return config;
  }

  public Level getLevel() {
    return getConfig().getLogLevel();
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
    // A negative elapsed value, such as the -1.0 passed by the details overload, means no elapsed
    // time is given.
    if (elapsed >= 0) {
      line.append(" elapsed=").append(elapsed);
    }
    // A null details array counts as no details.
    for (String detail : details == null ? new String[0] : details) {
      line.append(' ').append(detail);
    }
    write(level, code.value(), line.toString());
  }

  private void write(Level entryLevel, int code, String message) {
    LogConfig config = getConfig();
    File target = entryLevel == Level.STAT ? statsFile : new File(config.getLogDir(), name + ".log");
    // STAT entries are always written. Other entries are dropped when less severe than the
    // configured level: under INFO, DEBUG is dropped and WARNING is written.
    if (entryLevel != Level.STAT && entryLevel.compareTo(config.getLogLevel()) > 0) {
      return;
    }
    String stamp;
    // SimpleDateFormat is not thread-safe. The shared formatter is locked here, as LogMessage also
    // does when parsing.
    synchronized (LogMessage.DATE_FORMATTER) {
      stamp = LogMessage.DATE_FORMATTER.format(new Date());
    }
    // One lock for every logger, so lines written from this JVM never interleave within a file.
    synchronized (Logger.class) {
      target.getParentFile().mkdirs();
      try (Writer out = new FileWriter(target, true)) {
        out.write(stamp + " " + entryLevel + " " + code + " " + message + System.lineSeparator());
      } catch (IOException e) {
        // A line that cannot be written goes to standard error without its time stamp and is not
        // retried.
        System.err.println(entryLevel + " " + code + " " + message);
      }
    }
  }
}
