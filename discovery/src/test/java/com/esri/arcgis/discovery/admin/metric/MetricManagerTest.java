/*
 * Adds, edits, deletes and lists usage report definitions through the site's MetricManager, and
 * edits its usage settings, on a new product home per test. Definitions are built by text
 * replacement from DAILY. Results are checked both through the manager and through the JSON files
 * it writes under config-store in that home.
 */
package com.esri.arcgis.discovery.admin.metric;

import static com.esri.arcgis.discovery.admin.TestSite.newHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.util.RequestUtil;
import com.esri.arcgis.discovery.statistics.StatConfig;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The usage report jobs of the admin API through MetricManager, as the metrics servlets call it. */
public class MetricManagerTest {
  /**
   * One report over the last day that counts requests to one map service. The tests' replacements
   * change one part of it at a time.
   */
  static final String DAILY = "{\"metricName\":\"daily\",\"since\":\"LAST_DAY\",\"queries\":[{\"resourceURIs\":"
      + "[\"services/Maps/Roads.MapServer\"],\"metrics\":[\"RequestCount\"]}]}";
  File store;
  MetricManager metrics;

  @Before
  public void freshStore() throws Exception {
    File home = newHome("metrics");
    store = new File(home, "config-store");
    metrics = SiteManager.getInstance().getMetricManager();
  }

  @Test
  public void addedReportIsListedWithItsDefinition() throws Exception {
    metrics.addMetric(Metric.fromJSONString(DAILY));
    // Each report is saved as its own file named after the report.
    assertTrue(new File(store, "usagereports/daily.json").isFile());
    JSONObject listed = Metric.toJSON(metrics.getAllMetrics()).getJSONArray("metrics").getJSONObject(0);
    assertEquals("daily", listed.getString("metricName"));
    assertEquals("services/Maps/Roads.MapServer", Metric.toJSON(metrics.getAllMetrics()[0])
        .getJSONArray("queries").getJSONObject(0).getJSONArray("resourceURIs").getString(0));
  }

  @Test
  public void editedReportMayTakeANewName() throws Exception {
    Metric daily = Metric.fromJSONString(DAILY);
    metrics.addMetric(daily);
    // Renaming through an update removes the old file, and the listing holds the new definition
    // with its new range.
    metrics.updateMetric(daily, Metric.fromJSONString(DAILY.replace("daily", "weekly").replace("LAST_DAY", "LAST_WEEK")));
    assertFalse(new File(store, "usagereports/daily.json").exists());
    assertEquals("LAST_WEEK", Metric.toJSON(metrics.getAllMetrics()[0]).getString("since"));
  }

  @Test
  public void deletedReportIsGone() throws Exception {
    metrics.addMetric(Metric.fromJSONString(DAILY));
    metrics.deleteMetric("daily");
    assertEquals(0, metrics.getAllMetrics().length);
  }

  @Test
  public void aReportNameTakenAlreadyOrAMissingReportIsRefused() throws Exception {
    metrics.addMetric(Metric.fromJSONString(DAILY));
    // With daily and other in place, each job below breaks a rule: a name that differs only in
    // case, a rename onto a taken name, and deleting or updating a report that does not exist. The
    // count stays at two, so no refused job changes the listing.
    metrics.addMetric(Metric.fromJSONString(DAILY.replace("daily", "other")));
    for (ThrowingRunnable job : new ThrowingRunnable[] {
        () -> metrics.addMetric(Metric.fromJSONString(DAILY.replace("daily", "DAILY"))),
        () -> metrics.updateMetric(Metric.fromJSONString(DAILY), Metric.fromJSONString(DAILY.replace("daily", "other"))),
        () -> metrics.deleteMetric("missing"),
        () -> metrics.updateMetric(Metric.fromJSONString(DAILY.replace("daily", "missing")), Metric.fromJSONString(DAILY))}) {
      assertThrows(AdminException.class, job);
    }
    assertEquals(2, metrics.getAllMetrics().length);
  }

  @Test
  public void definitionsThatAreNoReportsAreRefused() throws Exception {
    // The bad definitions give a name reaching out of its folder, another since value, and a
    // custom range whose from lies after its to. Others give a resource path reaching upward,
    // another metric name, or no queries at all.
    String[] bad = {DAILY.replace("daily", "../up"), DAILY.replace("LAST_DAY", "LAST_YEAR"),
        DAILY.replace("\"LAST_DAY\"", "\"CUSTOM\",\"from\":2,\"to\":1"), DAILY.replace("services/Maps", "../Maps"),
        DAILY.replace("RequestCount", "Bytes"), "{\"metricName\":\"none\"}"};
    for (String definition : bad) {
      assertThrows(definition, AdminException.class, () -> metrics.addMetric(Metric.fromJSONString(definition)));
    }
  }

  @Test
  public void usageSettingsAreEdited() throws Exception {
    StatConfig config = metrics.getStatConfig();
    assertEquals(60, config.getSamplingInterval());
    config.setSamplingInterval(30);
    config.setMaxHistory(7);
    config.setStatsEnabled(false);
    metrics.updateStatConfig(config);
    // similar compares the saved file by content, not by key order.
    assertTrue(new JSONObject("{\"samplingInterval\":30,\"maxHistory\":7,\"statisticsEnabled\":false}").similar(
        new JSONObject(new String(Files.readAllBytes(new File(store, "system/usage-config.json").toPath())))));
  }

  @Test
  public void aSamplingIntervalMustBeANumberOfSeconds() throws Exception {
    // A request proxy whose only parameter is samplingInterval, with the text ten, answering null
    // to every other call. The text therefore cannot be read as a whole number.
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getParameterNames")
            ? Collections.enumeration(Collections.singleton("samplingInterval"))
            : method.getName().equals("getParameter") ? "ten" : null);
    assertNull(RequestUtil.getIntegerParameterIgnoreCase("samplingInterval", request));
    StatConfig config = metrics.getStatConfig();
    config.setSamplingInterval(0);
    // An interval of zero is refused before anything is saved, so the settings file is never
    // created.
    assertThrows(AdminException.class, () -> metrics.updateStatConfig(config));
    assertFalse(new File(store, "system/usage-config.json").exists());
  }
}
