package com.esri.arcgis.discovery.wsh;

import static com.esri.arcgis.discovery.wsh.ServicesAdminJobsTest.NOT_SERVED;
import static com.esri.arcgis.discovery.wsh.ServicesAdminJobsTest.name;
import static com.esri.arcgis.discovery.wsh.ServicesAdminJobsTest.park;
import static com.esri.arcgis.discovery.wsh.ServicesWebAppTest.send;
import static com.esri.arcgis.discovery.wsh.ServicesWebAppTest.soap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionRule;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that another machine of the site asks of this one, through the *Local members that
 * LocalServlet calls, with the arguments it passes; checked with real requests to the running
 * services web app. The site, created here, has this machine in its cluster "default".
 */
public class LocalMachineWebTest {
  static Tomcat tomcat;
  static SiteManager site = SiteManager.getInstance();
  static ServiceManager services;

  @BeforeClass
  public static void start() throws Exception {
    ServicesWebAppTest.newHome("local");
    ServicesWebAppTest.laySite();
    site.createNewSite(new User("psa", "secret1"), "http://here:6080/arcgis/admin", null, null, null, null);
    tomcat = ServicesWebAppTest.launch();
    services = site.getServiceManager();
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
  }

  @Test
  public void deployedServiceIsServedHereAndUndeployedIsNot() throws Exception {
    services.createService("Maps", Service.fromJSONString(ServicesWebAppTest.service("Lanes").put("configuredState", "STOPPED").toString()), false);
    assertEquals(NOT_SERVED, soap("/Maps/Lanes/MapServer", "Ping").status);
    List<FQServiceName> lanes = List.of(name("Lanes"));
    services.deployServicesLocal(lanes, true);
    assertEquals(200, soap("/Maps/Lanes/MapServer", "Ping").status);
    services.undeployServicesLocal(lanes);
    assertEquals(NOT_SERVED, soap("/Maps/Lanes/MapServer", "Ping").status);
  }

  @Test
  public void stoppedMachineServesNothingUntilStarted() throws Exception {
    ServerMachineManager machines = site.getServerMachineManager();
    assertEquals(200, soap("/Maps/Roads/MapServer", "Ping").status);
    machines.stopServerMachineLocal(Boolean.valueOf(""));
    assertEquals(NOT_SERVED, soap("/Maps/Roads/MapServer", "Ping").status);
    assertThrows("the engine of a stopped machine serves nothing", AdminException.class,
        () -> services.deployServicesLocal(List.of(name("Roads")), true));
    machines.startServerMachineLocal(Boolean.valueOf(""));
    assertEquals(200, soap("/Maps/Roads/MapServer", "Ping").status);
  }

  @Test
  public void autodeployServesTheClustersServicesAsConfiguredNow() throws Exception {
    services.createService("Maps", park(false), false);
    assertEquals(403, soap("/Maps/Park/MapServer/NAServer", "Solve").status);
    site.getConfigStore().writeJSON("services/Maps/Park.MapServer.json", park(true).toJSON(false));
    assertEquals("the web app's copy", 403, soap("/Maps/Park/MapServer/NAServer", "Solve").status);
    site.getClusterManager().autodeployServicesToDefaultCluster();
    assertEquals(200, soap("/Maps/Park/MapServer/NAServer", "Solve").status);
  }

  @Test
  public void servicesOfARegisteredExtensionAreServedAnew() throws Exception {
    services.createFolder(new Folder("Yard"));
    services.createService("Yard", park(false), false);
    assertEquals(403, soap("/Yard/Park/MapServer/NAServer", "Solve").status);
    site.getConfigStore().writeJSON("services/Yard/Park.MapServer.json", park(true).toJSON(false));
    assertEquals("the web app's copy", 403, soap("/Yard/Park/MapServer/NAServer", "Solve").status);
    site.getExtensionManager().registerExtensionLocal("{\"services\":[" + list("Yard", "Park") + "]}");
    assertEquals(200, soap("/Yard/Park/MapServer/NAServer", "Solve").status);
    assertThrows("no such service", AdminException.class,
        () -> site.getExtensionManager().unregisterExtensionLocal("{\"services\":[" + list("Yard", "Never") + "]}"));
  }

  @Test
  public void reloadedSecurityClosesATileThatWasOpenToAnyone() throws Exception {
    String tile = "/Maps/Roads/MapServer?mapname=Layers&level=2&row=130&column=260";
    assertEquals(200, send("GET", tile, null, null, null).status);
    site.getPermissionManager().addPermission(new Permission("viewers", new PermissionRule(true), new Resource("Maps"), null));
    assertEquals("the web app's copy", 200, send("GET", tile, null, null, null).status);
    site.getSecurityManager().updateSecurityConfigLocal();
    assertEquals(499, send("GET", tile, null, null, null).status);
    site.getPermissionManager().cleanPermission("viewers");
    site.getSecurityManager().refreshPermissionLocal();
    assertEquals(200, send("GET", tile, null, null, null).status);
  }

  @Test
  public void synchronizedMachineServesTheSitesFolderAsItIsNow() throws Exception {
    services.createFolder(new Folder("Open"));
    services.createService("Open", ServicesAdminJobsTest.service("Gate"), false);
    assertEquals(200, soap("/Open/Gate/MapServer", "Ping").status);
    site.getConfigStore().writeJSON("services/Open/folder.json", new JSONObject("{\"folderName\": \"Open\", \"webEncrypted\": true}"));
    assertEquals("the web app's copy", 200, soap("/Open/Gate/MapServer", "Ping").status);
    SiteManager.SyncWithSiteRequestParams params = site.new SyncWithSiteRequestParams();
    params.setLockSite(false);
    site.synchronizeWithSiteLocal(params);
    assertEquals(403, soap("/Open/Gate/MapServer", "Ping").status);
  }

  static String list(String folder, String service) {
    return FQServiceName.toJSON(new FQServiceName(folder, service, "MapServer")).toString();
  }
}
