package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatLogCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * The site's usage reports, {@code usagereports/<name>.json} of the config store (see
 * {@link Metric}), and the usage statistics settings, {@code system/usage-config.json} (see
 * {@link StatConfig}).
 * <p>
 * A report's data comes from the STAT records that the services web app writes for each request
 * to a service, in {@code <folder>/<name>.<type>.log} of the statistics folder
 * ({@code arcgis.stats}). A resource is {@code services}, a folder {@code services/<folder>} or a
 * service {@code services/[<folder>/]<name>.<type>}, taking the records of the services under it.
 * The metrics: RequestCount (requests received), RequestsFailed, RequestsTimedOut (waits for a free
 * instance that timed out), RequestAvgResponseTime and RequestMaxResponseTime (seconds), each per
 * time slice of the sampling interval, over the last day, week or 30 days up to now, or the
 * report's own range.
 */
public class MetricManager {
  private static final String REPORTS = "usagereports";
  private static final String STAT_CONFIG_FILE = "system/usage-config.json";
  private static final String SERVICES = "services";
  private static final String CUSTOM = "CUSTOM";
  private static final List<String> SINCE = Arrays.asList("LAST_DAY", "LAST_WEEK", "LAST_MONTH", CUSTOM);
  /**
   * Indexed by a range's position in SINCE. CUSTOM, the fourth entry, has no length here and must
   * stay last. LAST_WEEK is 7 * 24 * 3600 * 1000 = 604,800,000 ms, and the L keeps each product in
   * long.
   */
  private static final long[] SINCE_MILLIS = {24L * 3600 * 1000, 7 * 24L * 3600 * 1000, 30 * 24L * 3600 * 1000};
  private static final List<String> METRICS = Arrays.asList("RequestCount", "RequestsFailed", "RequestsTimedOut",
      "RequestAvgResponseTime", "RequestMaxResponseTime");
  /**
   * Parallel to METRICS. Both response-time metrics read the same record code; values() tells them
   * apart by index: 3 averages and 4 takes the maximum. Indexes below 3 count records.
   */
  private static final int[] METRIC_CODES = {StatLogCode.REQUEST_RECEIVED.value(), StatLogCode.FAILED.value(),
      StatLogCode.WAIT_TIMEDOUT.value(), StatLogCode.RESPONSE_TIME.value(), StatLogCode.RESPONSE_TIME.value()};

  private final ConfigStore store;

  public MetricManager(ConfigStore store) {
    this.store = store;
  }

  /**
   * The reports, in the order of their names.
   *
   * @throws AdminException when a file cannot be read
   */
  public Metric[] getAllMetrics() throws AdminException {
    List<Metric> metrics = new ArrayList<Metric>();
    for (JSONObject json : store.readAllJSON(REPORTS)) {
      metrics.add(Metric.fromJSONString(json.toString()));
    }
    return metrics.toArray(new Metric[0]);
  }

  /**
   * Adds a report.
   *
   * @throws AdminException for a name taken already, a definition that is not a report's, or a
   *     store that cannot be written
   */
  public void addMetric(Metric metric) throws AdminException {
    check(metric);
    // A report's file is its name plus .json, so a taken name is found by looking up that file.
    if (store.find(REPORTS, metric.getMetricName() + ".json") != null) {
      throw new AdminException("A usage report named " + metric.getMetricName() + " exists already.");
    }
    store.writeJSON(file(metric.getMetricName()), metric.definition);
  }

  /**
   * Replaces a report's definition, under the new definition's name.
   *
   * @throws AdminException for a report that is not there, a new name taken by another, or a
   *     definition that is not a report's
   */
  public void updateMetric(Metric metric, Metric newMetric) throws AdminException {
    check(newMetric);
    String path = existing(metric.getMetricName());
    // A newPath equal to the old path is the report itself, so editing a report without renaming
    // it is allowed.
    String newPath = store.find(REPORTS, newMetric.getMetricName() + ".json");
    if (newPath != null && !newPath.equals(path)) {
      throw new AdminException("A usage report named " + newMetric.getMetricName() + " exists already.");
    }
    // Deleting first means a rename leaves no file under the old name. With an unchanged name, the
    // write recreates the same file.
    store.delete(path);
    store.writeJSON(file(newMetric.getMetricName()), newMetric.definition);
  }

  /** @throws AdminException for a report that is not there */
  public void deleteMetric(String metricName) throws AdminException {
    store.delete(existing(metricName));
  }

  /** @throws AdminException when the settings cannot be read */
  public StatConfig getStatConfig() throws AdminException {
    JSONObject json = store.readJSON(STAT_CONFIG_FILE);
    // A missing settings file (null) is parsed as {}.
    return StatConfig.fromJSONString(json == null ? "{}" : json.toString());
  }

  /** Saves the site's settings; see {@link #updateStatConfigLocal}. */
  public void updateStatConfig(StatConfig config) throws AdminException {
    updateStatConfigLocal(config);
  }

  /**
   * Saves the settings, which this machine shares with the site.
   *
   * @throws AdminException for a sampling interval under a second or a negative history
   */
  public void updateStatConfigLocal(StatConfig config) throws AdminException {
    // The interval is in seconds and the history in days. Zero days of history is allowed, but a
    // zero interval is not, since it would make the slice width 0.
    if (config.getSamplingInterval() < 1 || config.getMaxHistory() < 0) {
      throw new AdminException("The sampling interval must be a number of seconds of at least 1, and the "
          + "maximum history a number of days of at least 0.");
    }
    store.writeJSON(STAT_CONFIG_FILE, config.toJSON());
  }

  /**
   * The report's data from the STAT records of this machine, none when the filter leaves it out.
   *
   * @throws AdminException when the settings cannot be read
   */
  public MetricReport getMetricReport(Metric metric, Filter filter) throws AdminException {
    JSONObject definition = metric.definition;
    long to = System.currentTimeMillis();
    long from;
    // An absent "since" counts as LAST_DAY, as in check(). An unknown value gives index -1, and
    // SINCE_MILLIS[-1] would throw; check() keeps such values out of reports added or updated
    // here.
    int since = SINCE.indexOf(definition.optString("since", "LAST_DAY"));
    if (since == SINCE.indexOf(CUSTOM)) {
      from = definition.getLong("from");
      to = definition.getLong("to");
    } else {
      // LAST_DAY ending now covers 86,400,000 ms before the current time.
      from = to - SINCE_MILLIS[since];
    }
    long width = getStatConfig().getSamplingInterval() * 1000L;
    // Rounds up so a partial last slice is counted. A day at a 60 s interval gives 86,400,000 /
    // 60,000 = 1440 slices. A 90 s range at 60 s gives 2 slices, the second starting 60 s in and
    // reaching past "to".
    long[] slices = new long[(int) ((to - from + width - 1) / width)];
    for (int i = 0; i < slices.length; i++) {
      // width is long, so i * width is computed in long.
      slices[i] = from + i * width;
    }
    // Only this machine's files are read. When the filter leaves this machine out, every row gets
    // empty records: counts of 0 and null averages and maxima.
    boolean thisMachine = filter.acceptsMachine(SiteManager.localMachineName());
    MetricReport report = new MetricReport(metric.getMetricName(), slices);
    JSONArray queries = definition.getJSONArray("queries");
    for (int q = 0; q < queries.length(); q++) {
      JSONArray resources = queries.getJSONObject(q).getJSONArray("resourceURIs");
      JSONArray metrics = queries.getJSONObject(q).getJSONArray("metrics");
      for (int r = 0; r < resources.length(); r++) {
        // A resource's records are read once and shared by every metric of the query.
        List<String[]> records = thisMachine ? records(resources.getString(r)) : new ArrayList<String[]>();
        for (int m = 0; m < metrics.length(); m++) {
          // METRICS.indexOf gives -1 for an unknown name; check() refuses such names.
          report.add(resources.getString(r), metrics.getString(m), values(METRICS.indexOf(metrics.getString(m)),
              records, from, to, width, slices.length));
        }
      }
    }
    return report;
  }

  /** A value per slice: a count, or an average or maximum of the records' values. */
  private static Double[] values(int metric, List<String[]> records, long from, long to, long width, int count) {
    double[] sums = new double[count];
    int[] counts = new int[count];
    Double[] values = new Double[count];
    for (String[] record : records) {
      long time = LogMessage.timeFromFormattedString(record[0]);
      // The range is half-open, [from, to). record[0] is the time, and record[2] the code that
      // must match the metric.
      if (time < from || time >= to || Integer.parseInt(record[2]) != METRIC_CODES[metric]) {
        continue;
      }
      // A record 150 s after "from" at a 60 s width falls in slice 2.
      int slice = (int) ((time - from) / width);
      // Counts add 1 per record. Response times take the record's last field.
      double value = metric < 3 ? 1 : Double.parseDouble(record[record.length - 1]);
      // For the maximum, a slice's first value becomes the start, not the 0 of the fresh array.
      sums[slice] = metric == 4 ? Math.max(value, counts[slice] == 0 ? value : sums[slice]) : sums[slice] + value;
      counts[slice]++;
    }
    for (int i = 0; i < count; i++) {
      // An empty slice counts 0, but has no average or maximum (null).
      values[i] = metric < 3 ? Double.valueOf(sums[i]) : counts[i] == 0 ? null
          : Double.valueOf(metric == 3 ? sums[i] / counts[i] : sums[i]);
    }
    return values;
  }

  /**
   * The STAT records of the services under a resource, each split at its spaces: of the statistics
   * files whose path names the resource in any case, as the services web app names them after the
   * request's URL.
   */
  private static List<String[]> records(String resourceURI) {
    // Strips the leading "services", leaving "" for all services or "/<folder>..." beneath them.
    List<Path> files = Logger.statsFiles(resourceURI.substring(SERVICES.length()));
    List<String[]> records = new ArrayList<String[]>();
    for (Path file : files) {
      try {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
          String[] parts = line.split(" ");
          // Keeps lines with more than three fields, "STAT" as the second and digits as the third,
          // so values() can parse the code. A digit string beyond int range would still make
          // parseInt throw.
          if (parts.length > 3 && parts[1].equals("STAT") && parts[2].matches("\\d+")) {
            records.add(parts);
          }
        }
      } catch (IOException e) {
        // a file that went away has no records
      }
    }
    return records;
  }

  /**
   * Refuses a definition that is not a report's: a name that cannot name a file, an unknown range,
   * a custom range that ends before it starts, no query, or a query of other resources or metrics.
   */
  private static void check(Metric metric) throws AdminException {
    // The name must be usable as a file name, since it becomes one.
    ConfigStore.checkFileName("usage report", metric.getMetricName());
    JSONObject definition = metric.definition;
    String since = definition.optString("since", "LAST_DAY");
    if (!SINCE.contains(since)) {
      throw new AdminException("Invalid time range of a usage report: " + since);
    }
    // A missing from or to reads as 0. Requiring from < to also guarantees at least one slice.
    if (since.equals(CUSTOM) && !(definition.optLong("from", 0) < definition.optLong("to", 0))) {
      throw new AdminException("A usage report's custom range needs a start before its end.");
    }
    JSONArray queries = definition.optJSONArray("queries");
    if (queries == null || queries.length() == 0) {
      throw new AdminException("A usage report needs a query.");
    }
    for (int q = 0; q < queries.length(); q++) {
      // Re-parsed from its text so the element is read as an object. An element that is not an
      // object throws.
      JSONObject query = new JSONObject(queries.get(q).toString());
      JSONArray resources = query.optJSONArray("resourceURIs");
      JSONArray metrics = query.optJSONArray("metrics");
      if (resources == null || metrics == null) {
        throw new AdminException("A usage report's query needs resourceURIs and metrics.");
      }
      for (Object resource : resources) {
        String uri = resource.toString();
        // Only services and paths under services/ are accepted. Refusing ".." keeps parent steps
        // out of the path later looked up in the statistics folder.
        if (!(uri.equals(SERVICES) || uri.startsWith(SERVICES + "/")) || uri.contains("..")) {
          throw new AdminException("Invalid resource of a usage report: " + uri);
        }
      }
      for (Object name : metrics) {
        if (!METRICS.contains(name.toString())) {
          throw new AdminException("Invalid metric of a usage report: " + name);
        }
      }
    }
  }

  private String existing(String metricName) throws AdminException {
    String path = store.find(REPORTS, metricName + ".json");
    if (path == null) {
      throw new AdminException("There is no usage report named " + metricName + ".");
    }
    return path;
  }

  private static String file(String metricName) {
    return REPORTS + "/" + metricName + ".json";
  }
}
