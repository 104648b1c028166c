/*
 * Drives ServiceManager, PermissionManager, ExtensionManager, TypeManager and the licence filters
 * directly against a freshly created site. Results are checked through the ConfigStore files they
 * write. freshSite makes a new home with a site, then adds folder Maps and a stopped MapServer
 * service Roads whose property p is x. The other tests build on that service or add their own.
 * Each expected failure goes through expectFailure, which checks the HTTP code carried by the
 * AdminException. Without an engine, any service the tests start reports FAILED startup and a
 * STOPPED real-time state. The remaining helpers write statistics logs, build zipped extension
 * uploads and read uploaded item content.
 */
package com.esri.arcgis.discovery.admin.services;

import static com.esri.arcgis.discovery.admin.TestSite.newHomeWithSite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.rest.services.StatWriter;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.PermissionRule;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingStatus;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The services area's jobs through the managers its servlets call, with the arguments they pass,
 * on a site created in a fresh product home. The engine is not on this module's path, so services
 * are not served here: what the services web app shows is tested beside it, in stubs/engine.
 */
public class ServiceManagerTest {
  /**
   * Taken when the test object is built, before freshSite creates the home; the managers are
   * fetched from it only after the site exists.
   */
  SiteManager site = SiteManager.getInstance();
  ServiceManager services;
  ConfigStore store;

  @Before
  public void freshSite() throws Exception {
    newHomeWithSite("services");
    services = site.getServiceManager();
    store = site.getConfigStore();
    services.createFolder(folder("Maps", "the maps"));
    // The service helper fixes cluster default and property p as x, which later tests read back.
    services.createService("Maps", service("Roads", "MapServer", "STOPPED"), false);
  }

  // V1-V5: folders and whether a folder or service exists

  @Test
  public void listCreateEditAndDeleteFolders() throws Exception {
    // Index 0 is the root folder, whose name is empty, and Maps follows it.
    assertEquals("", services.getAllFolders()[0].getName());
    assertEquals("Maps", services.getAllFolders()[1].getName());
    assertEquals("Roads", services.getAllServices("Maps")[0].getName());
    // The folder lookup ignores case: maps finds Maps.
    assertEquals("the maps", Folder.toJSON(services.getFolder("maps")).getString("description"));
    Folder maps = services.getFolder("Maps");
    maps.setDescription("roads");
    maps.setWebEncrypted(true);
    services.editFolder(maps);
    // The edit is persisted to the folder's folder.json in the config store.
    assertTrue(store.readJSON("services/Maps/folder.json").getBoolean("webEncrypted"));
    services.deleteFolder("Maps");
    assertNull(services.getFolder("Maps"));
    // Deleting a folder also takes away the services in it.
    assertNull(services.getService("Maps", "Roads", "MapServer"));
  }

  @Test
  public void serviceExists() throws Exception {
    // Folder and service names match regardless of case, but the type must match: the same name as
    // an ImageServer is not found.
    assertNotNull(services.getService("maps", "roads", "MapServer"));
    assertNull(services.getService("Maps", "Roads", "ImageServer"));
    assertNull(services.getFolder("Nowhere"));
  }

  @Test
  public void folderOrServiceThatExistsAlreadyAndFoldersThatCannotBe() throws Exception {
    // A name differing only in case counts as taken (400), while a name with a dot segment fails
    // with 500.
    expectFailure(() -> services.createFolder(folder("maps", null)), 400);
    expectFailure(() -> services.createFolder(folder("../x", null)), 500);
    expectFailure(() -> services.createService("Maps", service("roads", "MapServer", "STARTED"), false), 400);
    expectFailure(() -> services.createService("Nowhere", service("A", "MapServer", "STARTED"), false), 404);
    // The root folder cannot be deleted (400); an unknown folder gives 404.
    expectFailure(() -> services.deleteFolder("/"), 400);
    expectFailure(() -> services.deleteFolder("Nowhere"), 404);
  }

  // V6, V7, V10, V13-V17, V19: services

  @Test
  public void createServiceInItsConfiguredState() throws Exception {
    services.createService("/", service("Places", "SearchServer", "STARTED"), false);
    // Services of the root folder keep their config directly under services, not in a subfolder.
    assertEquals("STARTED", store.readJSON("services/Places.SearchServer.json").getString("configuredState"));
    assertEquals("default", services.getService("/", "Places", "SearchServer").toJSON(false).getString("clusterName"));
  }

  @Test
  public void configuredStateMustBeStartedOrStopped() throws Exception {
    expectFailure(() -> services.createService("Maps", service("A", "MapServer", "DELETED"), false), 400);
    // An empty configured state is rejected on edit as well, and the failed edit leaves the stored
    // state at STOPPED.
    expectFailure(() -> services.editService("Maps", service("Roads", "MapServer", "")), 400);
    assertEquals(State.STOPPED, services.getService("Maps", "Roads", "MapServer").getConfiguredState());
  }

  @Test
  public void startAndStopServices() throws Exception {
    List<FQServiceName> roads = List.of(new FQServiceName("Maps", "Roads", "MapServer"));
    // Results are keyed by folder/name.type, for example Maps/Roads.MapServer.
    Map<String, ServiceStartupResult> results = services.startServices(roads);
    // The configured state is written as STARTED even though the startup itself fails.
    assertEquals("STARTED", store.readJSON("services/Maps/Roads.MapServer.json").getString("configuredState"));
    assertEquals("no engine here", ServiceStartupState.FAILED, results.get("Maps/Roads.MapServer").getState(null));
    services.stopServices(roads);
    assertEquals(State.STOPPED, services.getService("Maps", "Roads", "MapServer").getConfiguredState());
  }

  @Test
  public void unknownServices() throws Exception {
    List<FQServiceName> none = List.of(new FQServiceName("Maps", "Streets", "MapServer"));
    expectFailure(() -> services.startServices(none), 404);
    expectFailure(() -> services.stopServices(none), 404);
    expectFailure(() -> services.deleteServices(none), 404);
    expectFailure(() -> services.getServiceStatus("Maps", "Streets", "MapServer"), 404);
    expectFailure(() -> services.renameService("Maps", "Streets", "MapServer", "Lanes"), 404);
  }

  @Test
  public void renameServiceWithItsItemInfo() throws Exception {
    services.updateServiceItemInfo("Maps", "Roads", "MapServer", new ServiceItemInfo("{\"title\":\"Roads\"}"));
    site.getPermissionManager().addPermission(permission("viewers", true, new Resource("Maps", "Roads", "MapServer")));
    // Renaming a stopped service starts nothing, so no startup result is returned.
    assertNull("stopped: no startup", services.renameService("Maps", "Roads", "MapServer", "Lanes"));
    assertNull(services.getService("Maps", "Roads", "MapServer"));
    assertEquals("Lanes", store.readJSON("services/Maps/Lanes.MapServer.json").getString("serviceName"));
    assertEquals("Roads", services.getServiceItemInfo("Maps", "Lanes", "MapServer").toJSON().getString("title"));
    // The service's permission file moves with it from the old name to the new one.
    assertFalse(store.getFile("security/permissions/Maps/Roads.MapServer.json").exists());
    assertTrue(store.getFile("security/permissions/Maps/Lanes.MapServer.json").exists());
    services.createService("Maps", service("Roads", "MapServer", "STOPPED"), false);
    // With Lanes now taken, lanes clashes with it regardless of case and is refused with 400.
    expectFailure(() -> services.renameService("Maps", "Roads", "MapServer", "lanes"), 400);
  }

  @Test
  public void serviceInfo() throws Exception {
    JSONObject json = services.getService("Maps", "Roads", "MapServer").toJSON(false);
    assertEquals("Roads", json.getString("serviceName"));
    // x is the default property the service helper writes.
    assertEquals("x", json.getJSONObject("properties").getString("p"));
  }

  @Test
  public void editServiceAlsoAsync() throws Exception {
    services.editService("Maps", withP("y"));
    assertEquals("y", services.getService("Maps", "Roads", "MapServer").getServiceProperty("p"));
    AsyncJobsManager jobs = site.getAsyncJobsManager();
    String jobId = services.editServiceAsync("Maps", withP("z"));
    // Polls every 20 ms for at most 100 rounds, about two seconds, while the job is still
    // executing.
    for (int i = 0; i < 100 && jobs.getJobStatus(jobId) == AsyncJobStatus.EXECUTING; i++) {
      Thread.sleep(20);
    }
    assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(jobId));
    assertEquals("z", services.getService("Maps", "Roads", "MapServer").getServiceProperty("p"));
    // Same edit as above but with configuredState STARTED, so the job also tries to start the
    // service and leaves a startup result.
    Service started = Service.fromJSONString(withP("z").toJSON(false).put("configuredState", "STARTED").toString());
    jobId = services.editServiceAsync("Maps", started);
    // Waits for the job's result itself rather than its status, since that result is read next.
    for (int i = 0; i < 100 && !jobs.isResultAvailable(jobId); i++) {
      Thread.sleep(20);
    }
    // The job's result is a map keyed like the one from startServices.
    Object result = ((Map<?, ?>) AsyncJobsManager.getAsyncJobResult(jobId)).get("Maps/Roads.MapServer");
    assertEquals("no engine here", ServiceStartupState.FAILED, ((ServiceStartupResult) result).getState(null));
    // Editing a service that does not exist gives 404.
    expectFailure(() -> services.editService("Maps", service("Streets", "MapServer", "STOPPED")), 404);
  }

  static Service withP(String p) {
    // Round-trips the helper's service through JSON, replacing its properties with a single p.
    return Service.fromJSONString(service("Roads", "MapServer", "STOPPED").toJSON(false)
        .put("properties", new JSONObject().put("p", p)).toString());
  }

  @Test
  public void deleteServiceWithItsItemInfoAndPermissions() throws Exception {
    services.updateServiceItemInfo("Maps", "Roads", "MapServer", new ServiceItemInfo("{}"));
    site.getPermissionManager().addPermission(permission("viewers", true, new Resource("Maps", "Roads", "MapServer")));
    services.deleteServices(List.of(new FQServiceName("Maps", "Roads", "MapServer")));
    assertFalse(store.getFile("services/Maps/Roads.MapServer.json").exists());
    // The item info directory, the config file and the permission file are all removed together.
    assertFalse(store.getFile("iteminfo/Maps/Roads.MapServer").exists());
    assertFalse(store.getFile("security/permissions/Maps/Roads.MapServer.json").exists());
    services.createService("Maps", service("Roads", "MapServer", "STOPPED"), false);
    // The permission is filed under the lower-case names maps/roads; deleting Maps/Roads must
    // still remove it, leaving nothing under Maps.
    site.getPermissionManager().addPermission(permission("viewers", true, new Resource("maps", "roads", "MapServer")));
    services.deleteServices(List.of(new FQServiceName("Maps", "Roads", "MapServer")));
    assertEquals("permissions found in any case", 0, site.getPermissionManager().getAllPermissions(new Resource("Maps")).length);
  }

  @Test
  public void statusIsConfiguredAndTheEngines() throws Exception {
    services.startServices(List.of(new FQServiceName("Maps", "Roads", "MapServer")));
    // The status holds both the stored configured state and the engine's real-time state, which
    // differ here.
    JSONObject status = Status.toJSON(services.getServiceStatus("Maps", "Roads", "MapServer"));
    assertEquals("STARTED", status.get("configuredState").toString());
    assertEquals("no engine here", "STOPPED", status.get("realTimeState").toString());
  }

  // V8, V9: federation

  @Test
  public void federateOnlyWithAPortal() throws Exception {
    // Federation is refused (400) until the security config names ARCGIS_PORTAL as its
    // authentication tier.
    expectFailure(() -> services.federate(), 400);
    store.writeJSON("security/config.json", new JSONObject("{\"authenticationTier\":\"ARCGIS_PORTAL\"}"));
    services.federate();
    assertTrue(store.readJSON("security/federation.json").getBoolean("federated"));
    services.unfederate();
    assertFalse(store.readJSON("security/federation.json").getBoolean("federated"));
  }

  // V12, V18: statistics and the services report, from the STAT entries of the services web app

  @Test
  public void statisticsFromTheStatEntries() throws Exception {
    // Both log files are combined: 2 plus 1 requests received make 3, 1 failed, and 2 succeeded.
    writeStats();
    ServiceStatInfo[] stats = services.getServiceStats("Maps", "Roads", "MapServer");
    JSONObject json = ServiceStatInfo.toJSON(stats[0]);
    assertEquals(3, json.getInt("requestsReceived"));
    assertEquals(2, json.getInt("requestsSucceeded"));
    assertEquals(1, json.getInt("requestsFailed"));
    // The average 0.3 is the two response times 0.1 and 0.5 summed and divided by 2; the maximum
    // is 0.5.
    assertEquals(0.3, json.getDouble("avgResponseTime"), 1e-9);
    assertEquals(0.5, json.getDouble("maxResponseTime"), 1e-9);
    // The RSS is built for the path Maps/Roads.MapServer from the first stats entry, with the
    // whole array and a base URL.
    String rss = StatWriter.convertToRssString("Maps/Roads.MapServer", stats[0], stats, "http://here/statistics");
    assertTrue(rss, rss.contains("<rss") && rss.contains("Maps/Roads.MapServer"));
  }

  @Test
  public void servicesReportWithTheNamedParameters() throws Exception {
    writeStats();
    services.createService("Maps", service("Streets", "MapServer", "STARTED"), false);
    // An empty service list means every service in the folder; the named fields limit what each
    // summary holds.
    JSONObject roads = services.generateServicesSummary("Maps", new FQServiceName[0],
        new String[] {"configuredState", "requestsReceived"})[0].toJSON();
    assertEquals("Roads", roads.getString("serviceName"));
    assertEquals(3, roads.getInt("requestsReceived"));
    // requestsFailed was not asked for, so it is missing even though the logs have a failure.
    assertFalse(roads.has("requestsFailed"));
    // With no fields named, both Roads and Streets are still summarized.
    assertEquals(2, services.generateServicesSummary("Maps", new FQServiceName[0], new String[0]).length);
    // A list holding only Streets narrows the summary to that one service.
    assertEquals(1, services.generateServicesSummary("Maps",
        new FQServiceName[] {FQServiceName.fromJSONString("{\"folderName\":\"Maps\",\"serviceName\":\"Streets\",\"type\":\"MapServer\"}")},
        new String[0]).length);
  }

  // V20, V21: a search service's data sources and index

  @Test
  public void searchServiceDataSourcesAndIndexingStatus() throws Exception {
    services.createService("/", service("Places", "SearchServer", "STARTED"), false);
    // No data sources are stored before registration, so null comes back.
    assertNull(services.getSearchServiceDataSources("/", "Places"));
    services.registerSearchServiceDataSources("/", "Places", "SearchServer", DataSources.fromJSON("{\"paths\":[\"/data\"]}"));
    assertEquals("/data", DataSources.toJSON(services.getSearchServiceDataSources("/", "Places")).getJSONArray("paths").get(0));
    // The test index goes in the first INDEX server directory, under the service name, where the
    // status call is expected to count it.
    File index = new File(site.getSystemManager().getAllDirectories(ServerDirectoryType.INDEX)[0].getDirectoryPath(),
        "Places/Index/Index/lake.properties");
    index.getParentFile().mkdirs();
    Files.write(index.toPath(), "title=Lake".getBytes(StandardCharsets.UTF_8));
    JSONObject status = IndexingStatus.toJSON(services.getSearchServiceIndexingStatus("/", "Places", "SearchServer"));
    // The one properties file counts as one item, and no thumbnails were written.
    assertEquals(1, status.getInt("itemCount"));
    assertEquals(0, status.getInt("thumbnailCount"));
  }

  @Test
  public void dataSourcesAndIndexOnlyOnASearchService() throws Exception {
    // The MapServer Roads is not a search service, so both calls give 400.
    expectFailure(() -> services.registerSearchServiceDataSources("Maps", "Roads", "MapServer", DataSources.fromJSON("{}")), 400);
    expectFailure(() -> services.getSearchServiceIndexingStatus("Maps", "Roads", "MapServer"), 400);
  }

  // V22-V26: item info

  @Test
  public void itemInfoWithThumbnailUploadsAndDelete() throws Exception {
    // Until item info is stored, the lookup returns null.
    assertNull(services.getServiceItemInfo("Maps", "Roads", "MapServer"));
    ServiceItemInfo info = new ServiceItemInfo("{\"title\":\"Roads\",\"tags\":[\"roads\"]}");
    // The thumbnail is stored with the item info and read back below at thumbnail/thumbnail.png.
    info.setThumbnailData(new ByteArrayInputStream(new byte[] {1, 2}));
    services.updateServiceItemInfo("Maps", "Roads", "MapServer", info);
    assertEquals("roads", services.getServiceItemInfo("Maps", "Roads", "MapServer").toJSON().getJSONArray("tags").get(0));
    assertArrayEquals(new byte[] {1, 2}, read(services.getServiceItemInfoUploadedContent("Maps", "Roads", "MapServer",
        "thumbnail/thumbnail.png")));
    // A named upload goes to its folder and file name, so it is read back as
    // metadata/metadata.xml.
    services.uploadServiceItem("Maps", "Roads", "MapServer", "metadata", "metadata.xml",
        new ByteArrayInputStream("<m/>".getBytes(StandardCharsets.UTF_8)));
    ServiceItemInfo.UploadContent content = services.getServiceItemInfoUploadedContent("Maps", "Roads", "MapServer",
        "metadata/metadata.xml");
    assertEquals("metadata.xml", content.getFilename());
    assertEquals("<m/>", new String(read(content), StandardCharsets.UTF_8));
    services.deleteServiceItemInfo("Maps", "Roads", "MapServer");
    assertNull(services.getServiceItemInfo("Maps", "Roads", "MapServer"));
    // Deleting the item info removes its uploads too, so their lookup also returns null.
    assertNull(services.getServiceItemInfoUploadedContent("Maps", "Roads", "MapServer", "metadata/metadata.xml"));
  }

  @Test
  public void itemInfoPathsStayInTheServicesItemInfo() throws Exception {
    // A path that leaves the service's own item info through dot segments is refused with 400.
    expectFailure(() -> services.getServiceItemInfoUploadedContent("Maps", "Roads", "MapServer", "../../Streets.MapServer/x"), 400);
    // Dot segments as the folder or file name of an upload are refused the same way.
    expectFailure(() -> services.uploadServiceItem("Maps", "Roads", "MapServer", "..", "..",
        new ByteArrayInputStream(new byte[0])), 400);
  }

  // V27-V30: permissions

  @Test
  public void addListAndRemovePermissions() throws Exception {
    PermissionManager permissions = site.getPermissionManager();
    // Opens the root folder to esriEveryone, so the permissions set below differ from what they
    // would inherit.
    store.writeJSON("security/permissions/folder.json", new JSONObject("{\"principals\":[\"esriEveryone\"]}"));
    permissions.addPermission(permission("viewers", true, new Resource("Maps", null, null)));
    permissions.addPermission(permission("esriEveryone", false, new Resource("Maps", "Roads", "MapServer")));
    // Allowing viewers on Maps gives the folder its own principal list, containing only viewers.
    assertEquals("[\"viewers\"]", store.readJSON("security/permissions/Maps/folder.json").getJSONArray("principals").toString());
    // Denying esriEveryone on Roads leaves the service an empty principal list.
    assertEquals("[]", store.readJSON("security/permissions/Maps/Roads.MapServer.json").getJSONArray("principals").toString());
    Permission[] all = permissions.getAllPermissions(new Resource("/"));
    // From the root, all three levels are listed in order: root, Maps and Maps/Roads.MapServer.
    assertEquals(3, all.length);
    assertNull(all[0].getResource().getChildURLAsNullIfRoot());
    assertEquals("Maps", all[1].getResource().getChildURLAsNullIfRoot());
    assertEquals("Maps/Roads.MapServer", all[2].getResource().getChildURLAsNullIfRoot());
    assertEquals(false, all[2].getRule().toJSON().getBoolean("isAllowed"));
    // From Maps, only Maps and its service are listed.
    assertEquals(2, permissions.getAllPermissions(new Resource("Maps")).length);
    permissions.cleanPermission("viewers");
    // Once viewers is cleaned out, Maps has no file of its own left.
    assertFalse("the folder takes the root's again", store.getFile("security/permissions/Maps/folder.json").exists());
  }

  @Test
  public void childPermissionConflicts() throws Exception {
    PermissionManager permissions = site.getPermissionManager();
    store.writeJSON("security/permissions/folder.json", new JSONObject("{\"principals\":[\"esriEveryone\"]}"));
    // With only the root file, no child differs from it.
    assertFalse(permissions.hasChildrenWithOpposingPermissions("esriEveryone", new Resource("/"), null));
    permissions.addPermission(permission("viewers", true, new Resource("Maps", null, null)));
    // Maps now allows viewers but not esriEveryone, so a child under the root opposes the root's
    // rule for each of them.
    assertTrue("Maps closes to everyone", permissions.hasChildrenWithOpposingPermissions("esriEveryone", new Resource("/"), null));
    assertTrue(permissions.hasChildrenWithOpposingPermissions("viewers", new Resource("/"), null));
    // Roads has no permission file, so nothing under Maps opposes Maps.
    assertFalse("no service of Maps has its own", permissions.hasChildrenWithOpposingPermissions("viewers", new Resource("Maps"), null));
  }

  // V31-V36: types and extensions

  @Test
  public void serviceTypesAndTheirDetailBehindTheLicence() throws Exception {
    TypeManager types = TypeManager.getTypeManager();
    // The type lookup ignores case: mapserver finds MapServer.
    assertEquals("MapServer", types.getServiceTypeInfo("mapserver").toJSON().getString("name"));
    assertTrue(names(types.getExtensionTypeInfos("MapServer", true)).contains("WMSServer"));
    // The test site has no licence, so the filters keep no service or extension types.
    assertEquals("no licence", 0, site.getLicenseManger().filterServiceTypes(types.getServiceTypeInfos()).length);
    assertEquals(0, site.getLicenseManger().filterExtensionTypes(types.getExtensionTypeInfos("MapServer", true)).length);
  }

  @Test
  public void registerUpdateAndUnregisterAnExtension() throws Exception {
    ExtensionManager extensions = site.getExtensionManager();
    String id = upload("{\"extensions\":[{\"name\":\"Elevation\",\"serviceType\":\"MapServer\"}]}");
    // The upload is turned into the registered extension file and is no longer kept as an upload.
    extensions.registerExtension(id, true);
    assertNull("the upload is used up", site.getUploadsManager().getItem(id));
    assertEquals("[tools.soe]", Arrays.toString(extensions.getAllExtensionFilenames()));
    assertTrue(names(TypeManager.getTypeManager().getExtensionTypeInfos("MapServer", false)).contains("Elevation"));
    String again = upload("{\"extensions\":[{\"name\":\"Slope\",\"serviceType\":\"ImageServer\"}]}");
    // Registering another upload with the same file name tools.soe is refused; updateExtension
    // replaces the file instead.
    expectFailure(() -> extensions.registerExtension(again, true), 400);
    extensions.updateExtension(again);
    assertEquals("Slope", extensions.getExtensionsInFile("tools.soe")[0].getName());
    // After the update, the new extension is listed for its own service type, ImageServer.
    assertTrue(names(TypeManager.getTypeManager().getExtensionTypeInfos("ImageServer", false)).contains("Slope"));
    extensions.unregisterExtension("tools.soe");
    assertEquals(0, extensions.getAllExtensionFilenames().length);
    // A second unregister of the same file gives 404.
    expectFailure(() -> extensions.unregisterExtension("tools.soe"), 404);
    // An extension naming an unknown service type is refused with 400.
    expectFailure(() -> extensions.registerExtension(upload("{\"extensions\":[{\"name\":\"X\",\"serviceType\":\"NoServer\"}]}"), true), 400);
  }

  // ---- helpers ----

  static void expectFailure(ThrowingRunnable job, int httpCode) {
    AdminException e = assertThrows(AdminException.class, job);
    // The exception's message is used as the assertion message, so a wrong code shows why the call
    // failed.
    assertEquals(e.getMessage(), httpCode, e.getHttpErrorCode());
  }

  static Folder folder(String name, String description) {
    Folder folder = new Folder(name);
    folder.setDescription(description);
    return folder;
  }

  static Service service(String name, String type, String state) {
    // Each service is built through JSON with cluster default and property p set to x.
    return Service.fromJSONString(new JSONObject().put("serviceName", name).put("type", type).put("clusterName", "default")
        .put("configuredState", state).put("properties", new JSONObject().put("p", "x")).toString());
  }

  static Permission permission(String principal, boolean allowed, Resource resource) {
    // Wraps a single allow or deny rule for one principal on one resource.
    return new Permission(principal, new PermissionRule(allowed), resource, null);
  }

  /** In two files, the second named after a request's URL in another case. */
  void writeStats() throws Exception {
    // The first file holds two received requests with response times 0.1 and 0.5.
    File file = new File(home(), "logs/stats/Maps/Roads.MapServer.log");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), String.join("\n", "t STAT 9601 Request received.", "t STAT 9602 Response time 0.1",
        "t STAT 9601 Request received.", "t STAT 9602 Response time 0.5").getBytes(StandardCharsets.UTF_8));
    File other = new File(home(), "logs/stats/maps/roads.MapServer.log");
    other.getParentFile().mkdirs();
    // The second holds one more received request and one failed request.
    Files.write(other.toPath(), String.join("\n", "t STAT 9601 Request received.",
        "t STAT 9605 Request failed.").getBytes(StandardCharsets.UTF_8));
  }

  static File home() {
    // Resolved from the arcgis.home system property on each call, so it points at the current
    // test's home.
    return new File(System.getProperty("arcgis.home"));
  }

  String upload(String descriptor) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The zip must be closed before toByteArray, because closing writes the archive's central
    // directory.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("extensions.json"));
      zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
    }
    Item item = new Item();
    item.setItemName("tools.soe");
    // The item is named tools.soe, which becomes the extension file name after registration.
    return site.getUploadsManager().uploadItem(item, new ByteArrayInputStream(bytes.toByteArray()));
  }

  static byte[] read(ServiceItemInfo.UploadContent content) throws Exception {
    try {
      return content.getContent().readAllBytes();
    } finally {
      // Closing in finally releases the content even when reading it fails.
      content.close();
    }
  }

  static List<String> names(ExtensionTypeInfo[] types) {
    return Arrays.stream(types).map(ExtensionTypeInfo::getName).toList();
  }
}
