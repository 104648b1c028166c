package com.esri.arcgis.discovery.wsh;

import static com.esri.arcgis.discovery.wsh.ServicesWebAppTest.send;
import static com.esri.arcgis.discovery.wsh.ServicesWebAppTest.soap;
import static com.esri.arcgis.discovery.wsh.ServicesWebAppTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionRule;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin jobs on services and permissions, through the managers that the admin servlets call,
 * checked with real requests to the running services web app; the engine is the stand-in.
 */
public class ServicesAdminJobsTest {
  /** What the web app answers for a service of a folder that it cannot serve (ServiceHandlerServlet). */
  static final int NOT_SERVED = 400;
  static ServiceManager services;

  @BeforeClass
  public static void start() throws Exception {
    ServicesWebAppTest.newHome("admin");
    ServicesWebAppTest.laySite();
    ServicesWebAppTest.write("site.json", new org.json.JSONObject());
    ServicesWebAppTest.tomcat = ServicesWebAppTest.launch();
    services = SiteManager.getInstance().getServiceManager();
  }

  @AfterClass
  public static void stop() throws Exception {
    ServicesWebAppTest.tomcat.stop();
  }

  @Test
  public void createdServiceIsListedAndAnswers() throws Exception {
    services.createService("Maps", service("Lanes"), false);
    assertEquals(ServiceStartupState.STARTED, services.startServices(List.of(name("Lanes"))).get("Maps/Lanes.MapServer").getState(null));
    assertTrue(soap("/Maps", "GetServiceDescriptions").text().contains("<Name>Maps/Lanes</Name>"));
    assertEquals(200, soap("/Maps/Lanes/MapServer", "Ping").status);
    assertEquals("STARTED", Status.toJSON(services.getServiceStatus("Maps", "Lanes", "MapServer")).get("realTimeState").toString());
  }

  @Test
  public void stoppedServiceAnswersAsTheEngineDoesAndStartsAgain() throws Exception {
    services.createService("Maps", service("Paths"), false);
    assertEquals(200, soap("/Maps/Paths/MapServer", "Ping").status);
    services.stopServices(List.of(name("Paths")));
    assertEquals(NOT_SERVED, soap("/Maps/Paths/MapServer", "Ping").status);
    assertEquals("STOPPED", Status.toJSON(services.getServiceStatus("Maps", "Paths", "MapServer")).get("realTimeState").toString());
    services.startServices(List.of(name("Paths")));
    assertEquals(200, soap("/Maps/Paths/MapServer", "Ping").status);
  }

  @Test
  public void renamedServiceAnswersUnderItsNewName() throws Exception {
    services.createService("Maps", service("Trails"), false);
    assertEquals(200, soap("/Maps/Trails/MapServer", "Ping").status);
    assertEquals(ServiceStartupState.STARTED, services.renameService("Maps", "Trails", "MapServer", "Tracks").getState(null));
    assertEquals(200, soap("/Maps/Tracks/MapServer", "Ping").status);
    assertEquals(NOT_SERVED, soap("/Maps/Trails/MapServer", "Ping").status);
  }

  @Test
  public void deletedServiceAnswersAsOneThatNeverWas() throws Exception {
    assertEquals(NOT_SERVED, soap("/Maps/Never/MapServer", "Ping").status);
    services.createService("Maps", service("Alleys"), false);
    assertEquals(200, soap("/Maps/Alleys/MapServer", "Ping").status);
    services.deleteServices(List.of(name("Alleys")));
    assertEquals(NOT_SERVED, soap("/Maps/Alleys/MapServer", "Ping").status);
    assertFalse(soap("/Maps", "GetServiceDescriptions").text().contains("Maps/Alleys"));
  }

  @Test
  public void editedFolderAndServiceShowAtOnce() throws Exception {
    services.createFolder(new com.esri.arcgis.discovery.admin.services.Folder("Open"));
    services.createService("Open", park(false), false);
    assertEquals(200, soap("/Open/Park/MapServer", "Ping").status);
    com.esri.arcgis.discovery.admin.services.Folder open = services.getFolder("Open");
    open.setWebEncrypted(true);
    services.editFolder(open);
    assertEquals(403, soap("/Open/Park/MapServer", "Ping").status);
    open.setWebEncrypted(false);
    services.editFolder(open);
    assertEquals(403, soap("/Open/Park/MapServer/NAServer", "Solve").status);
    services.editService("Open", park(true));
    assertEquals(200, soap("/Open/Park/MapServer/NAServer", "Solve").status);
    services.deleteFolder("Open");
    assertEquals(404, soap("/Open/Park/MapServer", "Ping").status);
  }

  @Test
  public void permissionForARoleClosesTheFolderAndItsRemovalOpensIt() throws Exception {
    SiteManager site = SiteManager.getInstance();
    assertEquals(200, soap("/Maps/Roads/MapServer", "Ping").status);
    site.getPermissionManager().addPermission(new Permission("viewers", new PermissionRule(true), new Resource("Maps"), null));
    site.getSecurityManager().refreshPermission();
    assertEquals(499, soap("/Maps/Roads/MapServer", "Ping").status);
    assertEquals(200, soap("/Maps/Roads/MapServer?token=" + token("bob"), "Ping").status);
    site.getPermissionManager().cleanPermission("viewers");
    site.getSecurityManager().refreshPermission();
    assertEquals(200, soap("/Maps/Roads/MapServer", "Ping").status);
  }

  static Service service(String name) {
    return Service.fromJSONString(ServicesWebAppTest.service(name).toString());
  }

  static Service park(boolean na) {
    return Service.fromJSONString(ServicesWebAppTest.service("Park").put("extensions",
        new org.json.JSONArray().put(new org.json.JSONObject().put("typeName", "NAServer").put("enabled", na))).toString());
  }

  static FQServiceName name(String service) {
    return new FQServiceName("Maps", service, "MapServer");
  }
}
