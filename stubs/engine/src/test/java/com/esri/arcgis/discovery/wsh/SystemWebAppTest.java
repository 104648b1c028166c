package com.esri.arcgis.discovery.wsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.wsh.util.Cache;

import java.io.File;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system jobs whose result the running services web app shows, through the managers that
 * their admin servlets call, on a site created in a temporary product home.
 */
public class SystemWebAppTest {
  static SiteManager site = SiteManager.getInstance();
  static File home;
  static Tomcat tomcat;

  @BeforeClass
  public static void startOnANewSite() throws Exception {
    home = ServicesWebAppTest.newHome("arcgis");
    site.createNewSite(new User("psa", "secret1"), "http://here:6080/arcgis/admin", null, null, null, null);
    site.getConfigStore().writeJSON("services/Maps/folder.json", new JSONObject().put("folderName", "Maps"));
    site.getConfigStore().writeJSON(SiteManager.LOG_CONFIG_FILE, new JSONObject().put("logLevel", "warning"));
    tomcat = ServicesWebAppTest.launch();
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
    System.clearProperty("arcgis.configstore");
  }

  @Test
  public void theSavedLogSettingsAreTheLoggersOnceTheAppStarts() {
    assertEquals(Level.WARNING, LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir()).getLevel());
  }

  @Test
  public void updatedPropertiesReachTheServicesWebAppWhenItsCacheIsCleared() throws Exception {
    assertEquals(200, ServicesWebAppTest.soap("", "GetFolders").status);
    assertNull(Cache.getProperty(DispatcherServlet.WEB_CONTEXT_URL));
    SystemProperties properties = new SystemProperties("{\"WebContextURL\":\"https://gis.example.com/arcgis\"}");
    properties.validate();
    site.getSystemManager().setProperties(properties);
    RestConfigManager.clearRestCache(null, null, null);
    SoapConfigManager.clearSoapCache();
    assertNull("the handler cache is reset", Cache.getProperty(DispatcherServlet.SYSTEM_PROPERTIES));
    assertEquals(200, ServicesWebAppTest.soap("", "GetFolders").status);
    assertEquals("https://gis.example.com/arcgis", Cache.getProperty(DispatcherServlet.WEB_CONTEXT_URL));
  }

  @Test
  public void theServicesWebAppReadsAMovedConfigStore() throws Exception {
    File moved = new File(home, "moved-store");
    ConfigStoreConnection connection = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
    connection.setConnectionString(moved.getPath());
    site.updateConfigStoreConn(connection, true);
    assertFalse(new File(home, "config-store/services").exists());
    new File(moved, "services/Roads").mkdirs();
    String folders = ServicesWebAppTest.soap("", "GetFolders").text();
    assertTrue(folders, folders.contains("<String>Maps</String>") && folders.contains("<String>Roads</String>"));
  }
}
