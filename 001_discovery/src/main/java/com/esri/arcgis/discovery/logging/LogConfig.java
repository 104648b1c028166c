package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;

/**
 * The log settings of a site, as JSON:
 * {"logDir": folder, "logLevel": a {@link Level} name in any case, "maxLogFileAge": days,
 * "maxErrorReportsCount": number, "usageMeteringEnabled": true|false}; a setting left out stays
 * unset.
 */
public class LogConfig {
  private static final String LOG_DIR = "logDir";
  private static final String LOG_LEVEL = "logLevel";
  private static final String MAX_LOG_FILE_AGE = "maxLogFileAge";
  private static final String MAX_ERROR_REPORTS_COUNT = "maxErrorReportsCount";
  private static final String USAGE_METERING_ENABLED = "usageMeteringEnabled";

  private String logDir;
  private Level logLevel;
  private Integer maxLogFileAge;
  private Integer maxErrReportFileCount;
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
}
