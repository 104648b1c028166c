package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The site's logs. The log settings are {@link SiteManager#LOG_CONFIG_FILE} of the config store
 * (see {@link LogConfig}); unset, the log folder is the product's ({@code arcgis.logs}). The logs
 * are the files {@code <source>.log} that the program's {@link Logger}s write under the log
 * folder, the source being the logger's name (a service's: {@code <folder>/<name>.<type>}); the
 * statistics folder is no part of them. The error reports are the files of the folder
 * {@code errorreports} of the log folder. The site's machines share this one.
 */
public class LogManager {
  private static final String LOG = ".log";
  private static final String ERROR_REPORTS = "errorreports";
  private final ConfigStore store = SiteManager.getInstance().getConfigStore();

  /** The enterprise database items whose provider is the site's own data store. */
  public static List<DataItem> getEGDBItemsByDataStoreProvider() throws AdminException {
    List<DataItem> items = new ArrayList<DataItem>();
    for (DataItem item : SiteManager.getInstance().getDataspaceManager()
        .findItems(DataItemFilter.newTypesOnlyFilter(List.of(DataItemType.EGDB)))) {
      // A null provider never matches, since equalsIgnoreCase(null) is false.
      if (DataspaceManager.DATA_STORE_PROVIDER.equalsIgnoreCase(item.getProvider())) {
        items.add(item);
      }
    }
    return items;
  }

  /**
   * The site's log settings, with the log folder and the level filled in. The machines share them,
   * so the machine's name is not used.
   */
  public LogConfig getLogSettingsOnMachine(String machineName) throws AdminException {
    JSONObject json = store.readJSON(SiteManager.LOG_CONFIG_FILE);
    // With no saved settings, an empty object is parsed, so every setting takes LogConfig's
    // default.
    LogConfig config = LogConfig.fromJSONString(json == null ? "{}" : json.toString());
    // Only the folder gets a fallback here; a saved folder is kept as it is.
    if (config.getLogDir() == null) {
      config.setLogDir(PathFinder.getDefaultLogHomeDir());
    }
    config.setLogLevel(config.getLogLevel());
    return config;
  }

  public boolean validateLogLocation(String logDir) {
    return LogConfig.isValidLogDir(logDir);
  }

  /**
   * Saves the site's log settings and makes them those of this machine's loggers.
   *
   * @throws AdminException for a log folder that cannot be written, or a store that cannot be
   */
  public void updateLogSettings(LogConfig config) throws AdminException {
    // The folder is checked before saving, so an unwritable folder never reaches the store. A
    // store failure leaves this machine's loggers as they were.
    if (!validateLogLocation(config.getLogDir())) {
      throw new AdminException("Log files cannot be written in " + config.getLogDir() + ".");
    }
    store.writeJSON(SiteManager.LOG_CONFIG_FILE, config.toJSON());
    updateLogSettingsLocal(config);
  }

  /**
   * Makes the settings those of this machine's loggers: folder (made now), level and maximum age
   * of the log files.
   *
   * @throws AdminException when the log folder cannot be made
   */
  public void updateLogSettingsLocal(LogConfig config) throws AdminException {
    File dir = new File(config.getLogDir());
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new AdminException("Cannot make the log folder " + dir + ".");
    }
    // Loggers are reconfigured only once the folder exists.
    Logger.configure(config);
  }

  /**
   * Makes the site's saved log settings those of this machine's loggers.
   *
   * @throws AdminException when the log folder cannot be made
   */
  public void applySiteLogSettings() throws AdminException {
    // The name is null because the settings are the same on every machine.
    updateLogSettingsLocal(getLogSettingsOnMachine(null));
  }

  /** The messages of the site's logs that the request selects. */
  public LogQueryResponse query(LogQueryRequest request) throws AdminException {
    return queryLocal(request);
  }

  /**
   * The messages of this machine's log files that the request selects, newest first, a page of
   * them. A start time alone is the newest bound, left out, so that the next page starts at the
   * page's end time (see {@link LogQueryResponse}); an end time alone is the oldest bound.
   */
  public LogQueryResponse queryLocal(LogQueryRequest request) {
    // Worked bounds, all inclusive unless noted. Start 100 and end 50 give 50..100, whichever of
    // the two is larger. Start 100 alone gives up to 99, leaving 100 itself out. End 50 alone
    // gives from 50.
    long from = Long.MIN_VALUE;
    long to = Long.MAX_VALUE;
    if (request.getStartTime() != null && request.getEndTime() != null) {
      from = Math.min(request.getStartTime(), request.getEndTime());
      to = Math.max(request.getStartTime(), request.getEndTime());
    } else if (request.getStartTime() != null) {
      to = request.getStartTime() - 1;
    } else if (request.getEndTime() != null) {
      from = request.getEndTime();
    }
    if (request.isSinceServerStart()) {
      // Since-start can only raise the oldest bound, to this JVM's start time; it never widens the
      // range.
      from = Math.max(from, ManagementFactory.getRuntimeMXBean().getStartTime());
    }
    List<LogMessage> selected = new ArrayList<LogMessage>();
    // The folder comes from the admin logger's config, not from the saved site settings.
    String logDir = logDir();
    String machine = SiteManager.localMachineName();
    // Every file's messages are gathered before sorting, so the whole selection is in memory for
    // one page.
    for (Path file : Logger.logFiles(logDir)) {
      for (LogMessage message : read(file, logDir, machine)) {
        // A message passes the level filter when its level is declared at or before the requested
        // one in Level.
        if (message.getTime() >= from && message.getTime() <= to
            && (request.getLevel() == null || message.getType().compareTo(request.getLevel()) <= 0)
            && (request.getFilter() == null || request.getFilter().accepts(message))) {
          selected.add(message);
        }
      }
    }
    // Newest first. Messages with the same time keep their file order, because List.sort is
    // stable.
    selected.sort(Comparator.comparingLong(LogMessage::getTime).reversed());
    // For example, 120 selected with a page size of 50 returns 50 and hasMore true. The caller
    // asks again from the page's end time.
    boolean hasMore = selected.size() > request.getPageSize();
    // The page is copied so that the response holds no view over the whole selection.
    return new LogQueryResponse(new ArrayList<LogMessage>(selected.subList(0, Math.min(selected.size(),
        request.getPageSize()))), hasMore);
  }

  /** Deletes the site's log files. */
  public void cleanAllLogs() throws AdminException {
    cleanAllLogsLocal();
  }

  /**
   * Deletes this machine's log files.
   *
   * @throws AdminException when one cannot be deleted
   */
  public void cleanAllLogsLocal() throws AdminException {
    // Stops at the first file that cannot be deleted; the files deleted before it stay deleted.
    for (Path file : Logger.logFiles(logDir())) {
      try {
        Files.deleteIfExists(file);
      } catch (IOException e) {
        throw new AdminException("Cannot delete " + file + ": " + e.getMessage());
      }
    }
  }

  /**
   * The error reports of a machine of the site; of this machine when the name is null. Each
   * machine counts its own, so another machine's count here is 0.
   *
   * @throws AdminException for a name that is no machine of the site
   */
  public ErrorReportsCounter countErrorReportsOnMachine(String machineName) throws AdminException {
    // Names match in any case, and the stored spelling is reported. A null name counts as known
    // even when this machine is not registered.
    String name = machineName == null ? SiteManager.localMachineName() : machineName;
    boolean known = machineName == null;
    for (ServerMachine machine : SiteManager.getInstance().getServerMachineManager().getAllServerMachines()) {
      if (machine.getMachineName().equalsIgnoreCase(name)) {
        name = machine.getMachineName();
        known = true;
      }
    }
    if (!known) {
      throw new AdminException("The machine " + machineName + " is not a machine of the site.");
    }
    // listFiles gives null for a missing or unreadable folder, and that counts as 0.
    File[] reports = new File(logDir(), ERROR_REPORTS).listFiles(File::isFile);
    // Only this machine's reports can be seen here, so any other known machine counts 0.
    boolean local = name.equalsIgnoreCase(SiteManager.localMachineName());
    return new ErrorReportsCounter(name, reports == null || !local ? 0 : reports.length);
  }

  private static String logDir() {
    return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir()).getConfig().getLogDir();
  }

  /**
   * The messages of a log file of the log folder, written on the machine: lines
   * {@code <time stamp> <level> <code> <message>}; a line that does not start so goes on the
   * message before it (a stack trace).
   */
  private static List<LogMessage> read(Path file, String logDir, String machine) {
    // The source is the path below the log folder, with '/' separators and without ".log". For
    // example, a/b.c.log gives a/b.c.
    String path = new File(logDir).toPath().toAbsolutePath().relativize(file).toString().replace(File.separatorChar, '/');
    String source = path.substring(0, path.length() - LOG.length());
    List<LogMessage> messages = new ArrayList<LogMessage>();
    long time = 0;
    Level level = null;
    int code = 0;
    StringBuilder text = null;
    List<String> lines;
    try {
      // A file that cannot be read yields no messages rather than failing the whole query.
      lines = Files.readAllLines(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return messages;
    }
    for (String line : lines) {
      // Split at most 4 ways so that the message text keeps its own spaces.
      String[] parts = line.split(" ", 4);
      // A line with fewer than three fields, or whose first field gives a stamp of 0, is not a
      // message start.
      long stamp = parts.length >= 3 ? LogMessage.timeFromFormattedString(parts[0]) : 0;
      Level lineLevel = stamp == 0 ? null : level(parts[1]);
      // The code must be a whole number, possibly negative; otherwise the line continues the
      // previous message.
      if (lineLevel != null && parts[2].matches("-?\\d+")) {
        if (text != null) {
          messages.add(new LogMessage(time, level, code, text.toString(), source, machine));
        }
        time = stamp;
        level = lineLevel;
        code = Integer.parseInt(parts[2]);
        text = new StringBuilder(parts.length > 3 ? parts[3] : "");
      } else if (text != null) {
        text.append('\n').append(line);
      }
    }
    // The last message has no following start line to close it, so it is added here.
    if (text != null) {
      messages.add(new LogMessage(time, level, code, text.toString(), source, machine));
    }
    return messages;
  }

  /**
   * Returns null for an unknown level name, so the line is read as a continuation.
   */
  private static Level level(String name) {
    try {
      return Level.valueOf(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
