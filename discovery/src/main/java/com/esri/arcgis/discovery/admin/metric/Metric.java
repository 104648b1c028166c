package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A usage report of the site: {@code {"metricName":..,"since":"LAST_DAY"|"LAST_WEEK"|"LAST_MONTH"|
 * "CUSTOM","from":ms,"to":ms,"queries":[{"resourceURIs":[..],"metrics":[..]}]}}, the times being
 * those of a CUSTOM range (see {@link MetricManager} for the resources and metrics).
 */
public class Metric {
  private final String metricName;
  /**
   * Package-private so MetricManager can read the definition directly. It holds the whole parsed
   * object, including the name.
   */
  final JSONObject definition;

  private Metric(String metricName, JSONObject definition) {
    this.metricName = metricName;
    this.definition = definition;
  }

  /** @throws org.json.JSONException for text that is not a JSON object with a metric name */
  public static Metric fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    return new Metric(object.getString("metricName"), object);
  }

  public static JSONObject toJSON(Metric metric) {
    // Re-parsing the text gives the caller a separate object, so changes to the result leave the
    // report's own definition as it is.
    return new JSONObject(metric.definition.toString());
  }

  /** {@code {"metrics":[..]}}. */
  public static JSONObject toJSON(Metric[] metrics) {
    // An empty array gives {"metrics":[]}.
    JSONArray array = new JSONArray();
    for (Metric metric : metrics) {
      array.put(toJSON(metric));
    }
    JSONObject json = new JSONObject();
    json.put("metrics", array);
    return json;
  }

  public String getMetricName() {
    return metricName;
  }
}
