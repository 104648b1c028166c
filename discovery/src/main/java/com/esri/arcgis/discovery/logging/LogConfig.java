package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.nio.file.Files;

/**
 * The log settings of a site, as JSON:
 * {"logDir": folder, "logLevel": a {@link Level} name in any case, "maxLogFileAge": days,
 * "maxErrorReportsCount": number, "usageMeteringEnabled": true|false}; a setting left out stays
 * unset. Unset, the log level is INFO, log files are kept 90 days and 10 error reports are kept.
 */
public class LogConfig {
  private static final String LOG_DIR = "logDir";
  private static final String LOG_LEVEL = "logLevel";
  private static final String MAX_LOG_FILE_AGE = "maxLogFileAge";
  private static final String MAX_ERROR_REPORTS_COUNT = "maxErrorReportsCount";
  private static final String USAGE_METERING_ENABLED = "usageMeteringEnabled";

  /**
   * In days; used while maxLogFileAge is unset.
   */
  private static final int DEFAULT_MAX_LOG_FILE_AGE = 90;
  private static final int DEFAULT_MAX_ERROR_REPORTS_COUNT = 10;

  private String logDir;
  private Level logLevel;
  private Integer maxLogFileAge;
  private Integer maxErrReportFileCount;
  /**
   * The settings are boxed so that unset can be told from set. toJSON writes only the set ones,
   * and the getters supply defaults for the rest.
   */
  private Boolean usageMeteringEnabled;

  /**
   * @throws org.json.JSONException when the text is not a JSON object or a number is not one
   * @throws IllegalArgumentException for a log level that is none
   */
  public static LogConfig fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    LogConfig config = new LogConfig();
    if (object.has(LOG_DIR)) {
      config.logDir = object.getString(LOG_DIR);
    }
    if (object.has(LOG_LEVEL)) {
      // The name is trimmed and upper-cased, so " debug " reads as DEBUG. A name that is no Level
      // makes valueOf throw IllegalArgumentException.
      config.logLevel = Level.valueOf(StringUtil.normalize(object.getString(LOG_LEVEL).trim(), StringUtil.UPPER));
    }
    if (object.has(MAX_LOG_FILE_AGE)) {
      config.maxLogFileAge = object.getInt(MAX_LOG_FILE_AGE);
    }
    if (object.has(MAX_ERROR_REPORTS_COUNT)) {
      config.maxErrReportFileCount = object.getInt(MAX_ERROR_REPORTS_COUNT);
    }
    if (object.has(USAGE_METERING_ENABLED)) {
      config.usageMeteringEnabled = object.getBoolean(USAGE_METERING_ENABLED);
    }
    return config;
  }

  /** The settings that are set, under the names {@link #fromJSONString} reads. */
  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    if (logDir != null) {
      object.put(LOG_DIR, logDir);
    }
    if (logLevel != null) {
      // Written as the upper-case enum name, which fromJSONString reads back.
      object.put(LOG_LEVEL, logLevel.name());
    }
    if (maxLogFileAge != null) {
      object.put(MAX_LOG_FILE_AGE, maxLogFileAge.intValue());
    }
    if (maxErrReportFileCount != null) {
      object.put(MAX_ERROR_REPORTS_COUNT, maxErrReportFileCount.intValue());
    }
    if (usageMeteringEnabled != null) {
      object.put(USAGE_METERING_ENABLED, usageMeteringEnabled.booleanValue());
    }
    return object;
  }

  /**
   * Whether log files can be written in the folder: it is a writable folder, or it can be made
   * under the nearest folder above it that is there, which is writable.
   */
  public static boolean isValidLogDir(String dir) {
    // A null or blank folder is never valid.
    if (dir == null || dir.trim().isEmpty()) {
      return false;
    }
    File file = new File(dir.trim()).getAbsoluteFile();
    // Climbs to the nearest existing ancestor. For "/a/b/c" where only "/a" exists, "/a" is
    // checked. The loop stops at the root.
    while (!file.exists() && file.getParentFile() != null) {
      file = file.getParentFile();
    }
    // An existing file, rather than a folder, at the path or at that ancestor makes the folder
    // invalid.
    return file.isDirectory() && Files.isWritable(file.toPath());
  }

  /** The log folder; null when it is not set. */
  public String getLogDir() {
    return logDir;
  }

  public void setLogDir(String logDir) {
    this.logDir = logDir;
  }

  public Level getLogLevel() {
    // Unset means INFO.
    return logLevel == null ? Level.INFO : logLevel;
  }

  public void setLogLevel(Level logLevel) {
    this.logLevel = logLevel;
  }

  /** In days. */
  public int getMaxLogFileAge() {
    return maxLogFileAge == null ? DEFAULT_MAX_LOG_FILE_AGE : maxLogFileAge.intValue();
  }

  public void setMaxLogFileAge(Integer maxLogFileAge) {
    this.maxLogFileAge = maxLogFileAge;
  }

  public int getMaxErrReportFileCount() {
    return maxErrReportFileCount == null ? DEFAULT_MAX_ERROR_REPORTS_COUNT : maxErrReportFileCount.intValue();
  }

  public void setMaxErrReportFileCount(Integer maxErrReportFileCount) {
    this.maxErrReportFileCount = maxErrReportFileCount;
  }

  public boolean isUsageMeteringEnabled() {
    // Unset means disabled.
    return usageMeteringEnabled != null && usageMeteringEnabled.booleanValue();
  }

  public void setUsageMeteringEnabled(boolean usageMeteringEnabled) {
    this.usageMeteringEnabled = usageMeteringEnabled;
  }
}
