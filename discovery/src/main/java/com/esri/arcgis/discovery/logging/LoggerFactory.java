package com.esri.arcgis.discovery.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one logger per name and log folder. The level is read from the file
 * {@code logging.properties} in the etc folder (key {@code level}), INFO when it is absent.
 */
public class LoggerFactory {
  private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

  public static Logger getAdminLogger(String logDir, String etcDir, String statsDir) {
    return getLogger("admin", logDir, etcDir, statsDir);
  }

  public static Logger getServerLogger(String logDir, String etcDir, String statsDir) {
    return getLogger("server", logDir, etcDir, statsDir);
  }

  public static Logger getSoapLogger(String logDir, String etcDir, String statsDir) {
    return getLogger("soap", logDir, etcDir, statsDir);
  }

  public static Logger getLogger(String name, String logDir, String etcDir, String statsDir) {
    // The key joins the name and the folder, so the same name in another folder gets its own
    // logger. For a key already cached, later etc and stats folders are ignored, and the level is
    // read only when the logger is created.
    return loggers.computeIfAbsent(name + File.pathSeparator + logDir,
        key -> new Logger(name, logDir, statsDir, readLevel(etcDir)));
  }

  private static Level readLevel(String etcDir) {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(new File(etcDir, "logging.properties"))) {
      props.load(in);
    } catch (Exception notThere) {
      return Level.INFO;
    }
    // The value must be an exact Level name once trimmed; "debug" makes valueOf throw
    // IllegalArgumentException.
    return Level.valueOf(props.getProperty("level", Level.INFO.name()).trim());
  }
}
