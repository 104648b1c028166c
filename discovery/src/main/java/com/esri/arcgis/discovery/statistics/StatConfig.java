package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The usage statistics settings of the site, as JSON:
 * {@code {"samplingInterval":seconds,"maxHistory":days,"statisticsEnabled":true|false}}; unset, 60
 * seconds, 0 (no limit) and enabled. The sampling interval is the time slice of usage reports.
 */
public class StatConfig {
  private static final String SAMPLING_INTERVAL = "samplingInterval";
  private static final String MAX_HISTORY = "maxHistory";
  private static final String STATISTICS_ENABLED = "statisticsEnabled";

  private int samplingInterval = 60;
  /**
   * 0 by default, meaning no limit on history.
   */
  private int maxHistory;
  private boolean statsEnabled = true;

  /** @throws org.json.JSONException for text that is not a JSON object or a value of another type */
  public static StatConfig fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    StatConfig config = new StatConfig();
    // Each opt call falls back to the current field, so a missing key keeps the default set above.
    config.samplingInterval = object.optInt(SAMPLING_INTERVAL, config.samplingInterval);
    config.maxHistory = object.optInt(MAX_HISTORY, config.maxHistory);
    config.statsEnabled = object.optBoolean(STATISTICS_ENABLED, config.statsEnabled);
    return config;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put(SAMPLING_INTERVAL, samplingInterval).put(MAX_HISTORY, maxHistory).put(STATISTICS_ENABLED, statsEnabled);
    return json;
  }

  public int getSamplingInterval() {
    return samplingInterval;
  }

  public void setSamplingInterval(int samplingInterval) {
    this.samplingInterval = samplingInterval;
  }

  public int getMaxHistory() {
    return maxHistory;
  }

  public void setMaxHistory(int maxHistory) {
    this.maxHistory = maxHistory;
  }

  public void setStatsEnabled(Boolean statsEnabled) {
    // A null setting turns statistics off, unlike a missing key in fromJSONString, which keeps
    // them on.
    this.statsEnabled = statsEnabled != null && statsEnabled.booleanValue();
  }
}
