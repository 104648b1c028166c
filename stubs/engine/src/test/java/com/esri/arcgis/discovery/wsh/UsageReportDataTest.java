package com.esri.arcgis.discovery.wsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.metric.MetricReport;
import com.esri.arcgis.discovery.statistics.Filter;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A usage report's data, through MetricManager as MetricServlet calls it, from requests sent to the
 * services web app, which records their statistics.
 */
public class UsageReportDataTest {
  @BeforeClass
  public static void start() throws Exception {
    ServicesWebAppTest.startOnASiteLaidDownLater();
  }

  @AfterClass
  public static void stop() throws Exception {
    ServicesWebAppTest.stop();
  }

  @Test
  public void reportDataComesFromTheRequestsSent() throws Exception {
    for (String service : new String[] {"Maps/Roads", "maps/roads", "Maps/Roads", "Maps/Streets"}) {
      assertEquals(200, ServicesWebAppTest.soap("/" + service + "/MapServer", "Ping").status);
    }
    MetricManager metrics = SiteManager.getInstance().getMetricManager();
    metrics.addMetric(Metric.fromJSONString("{\"metricName\":\"today\",\"since\":\"LAST_DAY\",\"queries\":[{"
        + "\"resourceURIs\":[\"services/Maps/Roads.MapServer\",\"services/Maps\"],"
        + "\"metrics\":[\"RequestCount\",\"RequestMaxResponseTime\"]}]}"));
    Metric today = metrics.getAllMetrics()[0];

    MetricReport report = metrics.getMetricReport(today, new Filter("{\"machines\":\"*\"}"));
    JSONArray data = report.toJSON().getJSONArray("report-data");
    assertEquals(3, sum(data.getJSONObject(0).getJSONArray("data")), 0);
    assertTrue(sum(data.getJSONObject(1).getJSONArray("data")) >= 0);
    assertEquals(4, sum(data.getJSONObject(2).getJSONArray("data")), 0);
    assertTrue(report.toCSV().contains("\r\nservices/Maps/Roads.MapServer,RequestCount,"));
    assertTrue(report.toCSV().contains(",3.0"));

    JSONArray elsewhere = metrics.getMetricReport(today, new Filter("{\"machines\":[\"elsewhere\"]}")).toJSON()
        .getJSONArray("report-data");
    assertEquals(0, sum(elsewhere.getJSONObject(0).getJSONArray("data")), 0);
  }

  /** The sum of the values, -1 when none is there (no response time). */
  static double sum(JSONArray values) {
    double sum = 0;
    boolean any = false;
    for (int i = 0; i < values.length(); i++) {
      if (!values.isNull(i)) {
        sum += values.getDouble(i);
        any = true;
      }
    }
    return any ? sum : -1;
  }
}
