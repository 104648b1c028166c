/*
 * Drives LogManager's settings, querying, cleaning and error report counting against a site
 * created fresh for each test, with warning level and a maximum file age of 5. Messages are
 * written through the admin and soap loggers into the site's default log folder and read back
 * through query, which wraps its arguments in a LogQueryRequest. Settings are read with
 * getLogSettingsOnMachine and written with updateLogSettings, and a refused write must leave them
 * as they were.
 */
package com.esri.arcgis.discovery.admin.logs;

import static com.esri.arcgis.discovery.admin.TestSite.createSite;
import static com.esri.arcgis.discovery.admin.TestSite.newHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.rest.AdminRestLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The log jobs of the admin API through LogManager, as LogServlet calls it, on a fresh site each. */
public class LogManagerTest {
  File home;
  LogManager logs;

  @Before
  public void freshSite() throws Exception {
    home = newHome("logs");
    LogConfig config = LogConfig.fromJSONString("{\"logLevel\":\"warning\",\"maxLogFileAge\":5}");
    createSite("http://here:6080/arcgis/admin", config);
    logs = new LogManager();
  }

  @Test
  public void settingsAreTheSitesWithTheLogFolder() throws Exception {
    // A null machine name gives the site's own settings, which carry the default log folder
    // besides the level and age set at creation.
    JSONObject settings = logs.getLogSettingsOnMachine(null).toJSON();
    assertEquals("WARNING", settings.getString("logLevel"));
    assertEquals(5, settings.getInt("maxLogFileAge"));
    assertEquals(PathFinder.getDefaultLogHomeDir(), settings.getString("logDir"));
    assertEquals("the loggers' since the site was created", Level.WARNING, adminLogger().getLevel());
  }

  @Test
  public void editedSettingsMoveTheLoggerAndSetItsLevelAndFileAge() throws Exception {
    File old = new File(home, "moved/old.log");
    old.getParentFile().mkdirs();
    Files.write(old.toPath(), new byte[0]);
    // Three days back is 3 * 24 * 3600 * 1000 = 259,200,000 ms, more than the age of 2 set below.
    // The update is therefore expected to delete this file from the new folder.
    old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
    LogConfig config = logs.getLogSettingsOnMachine(null);
    String dir = new File(home, "moved").getPath();
    assertTrue(logs.validateLogLocation(dir));
    config.setLogDir(dir);
    config.setLogLevel(Level.DEBUG);
    config.setMaxLogFileAge(2);
    logs.updateLogSettings(config);

    assertEquals(dir, logs.getLogSettingsOnMachine(null).toJSON().getString("logDir"));
    assertFalse("older than the maximum age", old.exists());
    // With the level now DEBUG, the admin logger writes this message, and it lands in admin.log of
    // the moved folder.
    adminLogger().debug("moved here");
    assertTrue(new String(Files.readAllBytes(new File(dir, "admin.log").toPath())).contains("DEBUG 0 moved here"));
  }

  @Test
  public void queryByLevelTimeFilterAndPage() throws Exception {
    // One millisecond is taken off so that messages written in this same millisecond still fall
    // inside the range.
    long before = System.currentTimeMillis() - 1;
    adminLogger().log(Level.SEVERE, AdminRestLogCode.INVALID_VALUE.params("pageSize"));
    // INFO is below the site's WARNING level, so this message is dropped and only two are
    // expected.
    adminLogger().log(Level.INFO, AdminRestLogCode.INVALID_VALUE.params("below the level"));
    // The pause gives the soap message a later time than the admin ones. It then comes first in
    // the results, which list the newest first.
    Thread.sleep(5);
    LoggerFactory.getSoapLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir()).log(Level.WARNING, AdminRestLogCode.USER_DOES_NOT_EXIST);

    List<LogMessage> all = query(null, before, Level.WARNING, "{}", null).getMessages();
    assertEquals(2, all.size());
    assertEquals("soap", all.get(0).getSource());
    // The time range, SEVERE level and filters on source, code and any machine narrow the result
    // to the admin message. Its text is the INVALID_VALUE code filled with pageSize.
    JSONObject severe = query(before, System.currentTimeMillis(), Level.SEVERE, "{\"sources\":[\"ADMIN\"],"
        + "\"codes\":[6528],\"machines\":\"*\"}", null).toJSONObject().getJSONArray("logMessages").getJSONObject(0);
    assertEquals("Invalid value of 'pageSize'.", severe.getString("message"));
    assertEquals(SiteManager.localMachineName(), severe.getString("machine"));
    assertTrue(query(null, before, Level.WARNING, "{\"machines\":[\"elsewhere\"]}", null).getMessages().isEmpty());
    // With the second bound one second ahead of now, no message falls in range.
    assertTrue(query(null, System.currentTimeMillis() + 1000, null, "{}", null).getMessages().isEmpty());
    // A page size of 1 returns only the newest message and reports hasMore. Its endTime is then
    // passed as the start of the next request, which fetches the older admin message with hasMore
    // false.
    JSONObject page = query(null, before, Level.WARNING, "{}", 1).toJSONObject();
    assertTrue(page.getBoolean("hasMore"));
    assertEquals("soap", page.getJSONArray("logMessages").getJSONObject(0).getString("source"));
    page = query(page.getLong("endTime"), null, Level.WARNING, "{}", 1).toJSONObject();
    assertEquals("the next page, older", "admin", page.getJSONArray("logMessages").getJSONObject(0).getString("source"));
    assertFalse(page.getBoolean("hasMore"));
  }

  @Test
  public void invalidFilters() {
    // One filter is not JSON, one gives a code that is not a number, and one gives sources as a
    // number; each must fail to parse.
    for (String filter : new String[] {"not json", "{\"codes\":[\"x\"]}", "{\"sources\":5}"}) {
      assertThrows(filter, RuntimeException.class, () -> new LogQueryFilter(filter));
    }
  }

  @Test
  public void cleanDeletesTheLogFiles() throws Exception {
    adminLogger().log(Level.SEVERE, AdminRestLogCode.USER_DOES_NOT_EXIST);
    assertTrue(new File(PathFinder.getDefaultLogHomeDir(), "admin.log").isFile());
    logs.cleanAllLogs();
    assertFalse(new File(PathFinder.getDefaultLogHomeDir(), "admin.log").exists());
    assertTrue(query(null, null, null, null, null).getMessages().isEmpty());
  }

  @Test
  public void errorReportsAreCountedPerMachineOfTheSite() throws Exception {
    File reports = new File(PathFinder.getDefaultLogHomeDir(), "errorreports");
    reports.mkdirs();
    Files.write(new File(reports, "a.dmp").toPath(), new byte[1]);
    Files.write(new File(reports, "b.dmp").toPath(), new byte[1]);
    SiteManager.getInstance().getConfigStore().writeJSON("machines/OTHER.json",
        new com.esri.arcgis.discovery.json.JSONObject("{\"machineName\": \"OTHER\"}"));
    // Names are given in lower case, so the machine lookup must ignore case. The two counters
    // combine to the two dump files, and a machine the site does not hold is refused.
    ErrorReportsCounter counter = logs.countErrorReportsOnMachine(SiteManager.localMachineName().toLowerCase());
    ErrorReportsCounter other = logs.countErrorReportsOnMachine("other");
    assertEquals("each machine its own", 2,
        ErrorReportsCounter.combinedResult(List.of(counter, other)).getLong("totalErrorReports"));
    assertThrows(AdminException.class, () -> logs.countErrorReportsOnMachine("elsewhere"));
  }

  @Test
  public void aLogLocationThatCannotBeWrittenIsRefused() throws Exception {
    File file = new File(home, "a-file");
    Files.write(file.toPath(), new byte[0]);
    // A folder under a regular file can never be created, so this path must be refused, as must a
    // blank one. A folder that is not there yet but can be created is accepted.
    String under = new File(file, "logs").getPath();
    assertFalse(LogConfig.isValidLogDir(under));
    assertFalse(LogConfig.isValidLogDir(" "));
    assertTrue(LogConfig.isValidLogDir(new File(home, "new/logs").getPath()));
    LogConfig config = logs.getLogSettingsOnMachine(null);
    config.setLogDir(under);
    assertThrows(AdminException.class, () -> logs.updateLogSettings(config));
    assertEquals(PathFinder.getDefaultLogHomeDir(), logs.getLogSettingsOnMachine(null).toJSON().getString("logDir"));
  }

  static Logger adminLogger() {
    return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
  }

  /**
   * Builds the request from nullable parts: a null filter stays null rather than being parsed, and
   * the last flag is always false here.
   */
  LogQueryResponse query(Long start, Long end, Level level, String filter, Integer pageSize) throws Exception {
    return logs.query(new LogQueryRequest(start, end, level, filter == null ? null : new LogQueryFilter(filter),
        pageSize, false));
  }
}
