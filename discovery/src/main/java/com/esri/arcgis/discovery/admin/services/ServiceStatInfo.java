/*
 * Keeps a service's request counters and time sums as events come in, through the package-private
 * add methods. add(other) merges another machine's figures into these. toJSON turns the sums into
 * averages only at output time. Keeping sums with their counts, not running averages, lets figures
 * from several machines merge exactly.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A service's request statistics, on one machine or summed over several, as the services web app
 * records them (the STAT entries of {@link com.esri.arcgis.discovery.statistics.StatLogCode}):
 * {@code {"folderName","serviceName","type","machineName","requestsReceived","requestsSucceeded",
 * "requestsFailed","requestsTimedOut","avgResponseTime","minResponseTime","maxResponseTime",
 * "avgWaitTime"}}, times in seconds.
 */
public class ServiceStatInfo {
  private final String folderName;
  private final String serviceName;
  private final String type;
  private String machineName;
  private long received;
  private long succeeded;
  private long failed;
  private long timedOut;
  private double totalResponseTime;
  /**
   * -1 means no response has been timed yet, so the first time seen replaces it instead of being
   * compared with it.
   */
  private double minResponseTime = -1;
  private double maxResponseTime;
  private long waits;
  private double totalWaitTime;

  public ServiceStatInfo(String folderName, String serviceName, String type) {
    this.folderName = folderName;
    this.serviceName = serviceName;
    this.type = type;
  }

  void setMachineName(String machineName) {
    this.machineName = machineName;
  }

  void addReceived() {
    received++;
  }

  void addFailed() {
    failed++;
  }

  void addTimedOut() {
    timedOut++;
  }

  /**
   * Each timed response also counts as a success, so succeeded is the divisor of the average;
   * times 2.0 and 4.0 give succeeded 2, total 6.0, min 2.0, max 4.0.
   */
  void addResponseTime(double seconds) {
    succeeded++;
    totalResponseTime += seconds;
    maxResponseTime = Math.max(maxResponseTime, seconds);
    minResponseTime = minResponseTime < 0 ? seconds : Math.min(minResponseTime, seconds);
  }

  void addWaitTime(double seconds) {
    waits++;
    totalWaitTime += seconds;
  }

  /** Adds another machine's statistics to these. */
  public void add(ServiceStatInfo other) {
    received += other.received;
    succeeded += other.succeeded;
    failed += other.failed;
    timedOut += other.timedOut;
    totalResponseTime += other.totalResponseTime;
    maxResponseTime = Math.max(maxResponseTime, other.maxResponseTime);
    // A machine that timed nothing still holds -1, which must not become the merged minimum.
    if (other.minResponseTime >= 0) {
      minResponseTime = minResponseTime < 0 ? other.minResponseTime : Math.min(minResponseTime, other.minResponseTime);
    }
    waits += other.waits;
    totalWaitTime += other.totalWaitTime;
  }

  public static JSONObject toJSON(ServiceStatInfo stats) {
    JSONObject json = new JSONObject();
    json.put("folderName", stats.folderName);
    json.put("serviceName", stats.serviceName);
    json.put("type", stats.type);
    json.put("machineName", stats.machineName);
    json.put("requestsReceived", stats.received);
    json.put("requestsSucceeded", stats.succeeded);
    json.put("requestsFailed", stats.failed);
    json.put("requestsTimedOut", stats.timedOut);
    // Dividing by a zero count of doubles would give NaN, so no successes reports 0.
    json.put("avgResponseTime", stats.succeeded == 0 ? 0 : stats.totalResponseTime / stats.succeeded);
    // Turns the -1 "nothing timed" marker into 0.
    json.put("minResponseTime", Math.max(stats.minResponseTime, 0));
    json.put("maxResponseTime", stats.maxResponseTime);
    json.put("avgWaitTime", stats.waits == 0 ? 0 : stats.totalWaitTime / stats.waits);
    return json;
  }
}
