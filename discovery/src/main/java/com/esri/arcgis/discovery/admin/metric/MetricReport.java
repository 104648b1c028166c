package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a usage report: for each resource and metric a value per time slice, null where a
 * slice has no value to average or to take the maximum of.
 */
public class MetricReport {
  private final String metricName;
  private final long[] timeSlices;
  /**
   * rows and data are parallel: add() appends to both, so index i of each belongs to the same
   * resource and metric.
   */
  private final List<String[]> rows = new ArrayList<String[]>();
  private final List<Double[]> data = new ArrayList<Double[]>();

  /** @param timeSlices the start of each slice, ms since 1970 */
  MetricReport(String metricName, long[] timeSlices) {
    this.metricName = metricName;
    this.timeSlices = timeSlices;
  }

  void add(String resourceURI, String metric, Double[] values) {
    rows.add(new String[] {resourceURI, metric});
    data.add(values);
  }

  /** {@code {"metricName","timeSlices":[ms..],"report-data":[{"resourceURI","metric","data":[..]}]}}. */
  public JSONObject toJSON() {
    JSONArray slices = new JSONArray();
    for (long slice : timeSlices) {
      slices.put(slice);
    }
    JSONArray reportData = new JSONArray();
    for (int i = 0; i < rows.size(); i++) {
      JSONArray values = new JSONArray();
      for (Double value : data.get(i)) {
        // JSONObject.NULL stands for a missing value, so every data array keeps one entry per
        // slice, aligned with timeSlices.
        values.put(value == null ? JSONObject.NULL : value);
      }
      reportData.put(new JSONObject().put("resourceURI", rows.get(i)[0]).put("metric", rows.get(i)[1])
          .put("data", values));
    }
    JSONObject json = new JSONObject();
    json.put("metricName", metricName).put("timeSlices", slices).put("report-data", reportData);
    return json;
  }

  /** A header line (resource URI, metric, the slices' time stamps), then a line per resource and metric. */
  public String toCSV() {
    StringBuilder csv = new StringBuilder("Resource URI,Metric");
    // The formatter is shared, so it is used under its own lock.
    synchronized (LogMessage.DATE_FORMATTER) {
      for (long slice : timeSlices) {
        csv.append(',').append(LogMessage.DATE_FORMATTER.format(slice));
      }
    }
    for (int i = 0; i < rows.size(); i++) {
      // Lines end in CRLF. Fields are written unquoted, and a null value is an empty cell.
      csv.append("\r\n").append(rows.get(i)[0]).append(',').append(rows.get(i)[1]);
      for (Double value : data.get(i)) {
        csv.append(',').append(value == null ? "" : value.toString());
      }
    }
    return csv.append("\r\n").toString();
  }
}
