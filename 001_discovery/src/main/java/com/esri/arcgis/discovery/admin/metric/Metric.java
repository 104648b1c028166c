package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A usage metric of the site: {@code {"metricName":..,..}}, the rest saying what is measured.
 */
public class Metric {
  private final String metricName;
  private final JSONObject definition;

  private Metric(String metricName, JSONObject definition) {
    this.metricName = metricName;
    this.definition = definition;
  }

  /** @throws org.json.JSONException for text that is not a JSON object with a metric name */
  public static Metric fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    return new Metric(object.getString("metricName"), object);
  }
}
