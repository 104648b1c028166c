/*
 * Holds one machine's error-report count and combines a list of them into a single JSON result.
 * combinedResult builds the per-machine array in list order and takes its total from
 * getTotalCounter.
 */
package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/**
 * The number of error reports on one machine.
 */
public class ErrorReportsCounter {
  private final String machineName;
  private final long counter;

  public ErrorReportsCounter(String machineName, long counter) {
    this.machineName = machineName;
    this.counter = counter;
  }

  /**
   * Sums the counts as longs; an empty list gives 0.
   */
  public static long getTotalCounter(List<ErrorReportsCounter> counters) {
    return counters.stream().mapToLong(c -> c.counter).sum();
  }

  /** {@code {"totalErrorReports":n,"machines":[{"machineName","errorReports"}]}}. */
  public static JSONObject combinedResult(List<ErrorReportsCounter> counters) {
    JSONArray machines = new JSONArray();
    for (ErrorReportsCounter c : counters) {
      // Each counter becomes its own entry, so a machine name that appears twice gives two
      // entries, and both add to the total.
      machines.put(new JSONObject().put("machineName", c.machineName).put("errorReports", c.counter));
    }
    JSONObject result = new JSONObject();
    result.put("totalErrorReports", getTotalCounter(counters));
    result.put("machines", machines);
    return result;
  }
}
