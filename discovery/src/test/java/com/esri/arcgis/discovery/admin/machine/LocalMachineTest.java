/*
 * Exercises the jobs a machine performs on itself, each on a new product home. These cover its
 * machine config, server directory paths, moving the config store connection, updating and
 * validating data items, and applying the cluster protocol. They also cover editing and
 * unregistering the machine, rereading REST handler settings, SSL and the web server keystore, and
 * platform services. Most tests create a site and then change files in its config store directly,
 * so the manager calls must read them back rather than rely on what they held before.
 */
package com.esri.arcgis.discovery.admin.machine;

import static com.esri.arcgis.discovery.admin.TestSite.createSite;
import static com.esri.arcgis.discovery.admin.TestSite.newHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.HashUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

/** The local machine's jobs through the calls that LocalServlet makes, on a fresh product home each. */
public class LocalMachineTest {
  /**
   * An enterprise database item that the data item test registers and updates by this path, with
   * connection info added per use.
   */
  static final String DATABASE = "{'type':'egdb','path':'/enterpriseDatabases/db'}";
  SiteManager site = SiteManager.getInstance();
  File home;

  @Before
  public void freshHome() throws Exception {
    home = newHome("local");
  }

  @Test
  public void thisMachinesConfigIsItsOwnFileOfTheSite() throws Exception {
    assertNull("no site yet", ServerMachineConfigurator.getServerMachineConfig());
    createSite();
    // Another machine's file sits beside this one, so the lookup has to pick the file of the local
    // machine name.
    site.getConfigStore().writeJSON("machines/OTHER.json", new JSONObject("{\"machineName\": \"OTHER\"}"));
    JSONObject config = ServerMachineConfig.toJSON(ServerMachineConfigurator.getServerMachineConfig());
    assertEquals(SiteManager.localMachineName(), config.getString("machineName"));
    File file = site.getConfigStore().getFile("machines/" + SiteManager.localMachineName() + ".json");
    // The file renamed to lower case must still be found under the machine name as written, so the
    // lookup ignores case.
    assertTrue(file.renameTo(new File(file.getParentFile(), file.getName().toLowerCase())));
    assertEquals("a file named in another case", SiteManager.localMachineName(),
        ServerMachineConfigurator.getServerMachineConfig().getMachineName());
  }

  @Test
  public void aServerDirectoryPathMustBeAFolderOnThisMachine() throws Exception {
    createSite();
    String deploymentId = HashUtil.getSHAHash(site.getConfigStore().getSiteKey());
    // The home folder exists on this machine, so this call returns without throwing. A missing
    // path and a regular file are both refused.
    SystemManager.validateServerDirectoryPath(deploymentId, home.getPath());
    File file = new File(home, "file.txt");
    Files.writeString(file.toPath(), "not a folder");
    for (File path : new File[] {new File(home, "missing"), file}) {
      assertThrows(path.getPath(), AdminException.class,
          () -> SystemManager.validateServerDirectoryPath(deploymentId, path.getPath()));
    }
  }

  @Test
  public void anOperationContextThatIsNotAJsonObjectOfTextsIsRefused() {
    for (String context : new String[] {"not json", "{\"token\": {\"value\": \"abc\"}}"}) {
      assertThrows(context, JSONException.class, () -> AdminOperationContext.fromJSON(new JSONObject(context)));
    }
  }

  @Test
  public void theConfigStoreConnectionMovesToAFolderThatHoldsTheSite() throws Exception {
    createSite();
    File copy = new File(home, "moved-store");
    Path from = site.getConfigStoreDir().toPath();
    // Files.walk lists a folder before its contents, so each target folder is created before files
    // are copied into it. Try-with-resources closes the stream and the directories it holds open.
    try (Stream<Path> walk = Files.walk(from)) {
      for (Path path : (Iterable<Path>) walk::iterator) {
        Path target = copy.toPath().resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        } else {
          Files.copy(path, target);
        }
      }
    }
    // A folder with no site in it is refused, while the full copy is taken: the store folder
    // becomes the copy and the site reports ready.
    assertThrows("a folder without a site", AdminException.class,
        () -> site.updateConfigStoreConnLocal(connection(new File(home, "empty"))));
    site.updateConfigStoreConnLocal(connection(copy));
    assertEquals(copy.getCanonicalFile(), site.getConfigStoreDir().getCanonicalFile());
    assertTrue(site.isSiteReady());
  }

  @Test
  public void aDataItemTakesItsNewConnectionHere() throws Exception {
    createSite();
    DataspaceManager data = site.getDataspaceManager();
    data.registerItem(DataItem.fromJson(new JSONObject(DATABASE).put("info", new JSONObject().put("connectionString", "old"))));
    // Updating by the same type and path replaces the stored connection string. An update for a
    // path that was never registered is refused.
    data.updateDataStoreConnectionLocal(new JSONObject(DATABASE).put("info", new JSONObject().put("connectionString", "new")).toString());
    assertEquals("new", data.findItemByPath("/enterpriseDatabases/db").getInfo().getString("connectionString"));
    assertThrows("an item that is not registered", AdminException.class,
        () -> data.updateDataStoreConnectionLocal(new JSONObject(DATABASE).put("path", "/enterpriseDatabases/none").toString()));
  }

  @Test
  public void dataItemsAreValidatedOnThisMachine() throws Exception {
    createSite();
    JSONObject folder = new JSONObject("{'type':'folder','path':'/fileShares/home'}").put("info", new JSONObject().put("path", home.getPath()));
    site.getDataspaceManager().registerItem(DataItem.fromJson(folder));
    // The same JSON object is reused after the first item is built from it, now pointing at a
    // folder that does not exist. Exactly one of the two items therefore validates.
    folder.put("path", "/fileShares/gone").getJSONObject("info").put("path", new File(home, "gone").getPath());
    site.getDataspaceManager().registerItem(DataItem.fromJson(folder));
    List<DataItemValidationResult> all = site.getDataspaceManager().validateAllItemsLocal();
    assertEquals(2, all.size());
    assertEquals(1, all.stream().filter(DataItemValidationResult::isValid).count());
  }

  @Test
  public void theClusterProtocolIsAppliedToThisMachinesCopy() throws Exception {
    createSite();
    Cluster cluster = new Cluster("default");
    cluster.setProtocol(ClusterProtocol.fromJSONString("{'type':'TCP','tcpClusterPort':4100}"));
    // The TCP port set on a new Cluster object is read back from the manager's stored cluster of
    // the same name.
    site.getClusterManager().applyClusterProtocolLocal(cluster);
    assertEquals(4100, ClusterProtocol.toJSON(site.getClusterManager().getCluster("default").getProtocol()).getInt("tcpClusterPort"));
  }

  @Test
  public void thisMachineIsEditedRenamedAndUnregistered() throws Exception {
    createSite();
    String name = SiteManager.localMachineName();
    ServerMachineManager machines = site.getServerMachineManager();
    ServerMachine machine = new ServerMachine(name);
    machine.setAdminURL("http://there:6080/arcgis/admin");
    ServerMachineConfig config = new ServerMachineConfig(name);
    config.setWebServerMaxHeapSize(512);
    // The edit reaches both the machine's local config, seen through the configurator, and its
    // entry in the site, seen through the manager.
    machines.editServerMachineLocal(machine, config);
    assertEquals(512, ServerMachineConfig.toJSON(ServerMachineConfigurator.getServerMachineConfig()).getInt("webServerMaxHeapSize"));
    assertEquals("http://there:6080/arcgis/admin", machines.getServerMachine(name).getAdminURL());
    // Once renamed, the local machine name matches no machine config, so the configurator finds
    // none. The rename back restores it before unregistering, which leaves no config and no
    // cluster holding the machine.
    machines.renameServerMachineLocal(name, "RENAMED");
    assertNull(ServerMachineConfigurator.getServerMachineConfig());
    machines.renameServerMachineLocal("RENAMED", name);
    machines.unregisterServerMachineLocal();
    assertNull(ServerMachineConfigurator.getServerMachineConfig());
    assertNull(site.getClusterManager().findClusterOf(name));
  }

  @Test
  public void theRestHandlersSettingsAreReadAnewHere() throws Exception {
    createSite();
    // Writing the file directly after disabling does not change the cached settings until
    // reinitializeRestLocal reads them again. Clearing the REST cache for a service rereads them
    // too, as the second round shows.
    RestConfigManager.enableServicesDirectoryLocal(false, null);
    site.getConfigStore().writeJSON("system/handlers/rest-servicesdirectory.json", new JSONObject().put("enabled", "true"));
    assertEquals("false", RestConfigManager.getHandlerConfigParams().get("enabled"));
    RestConfigManager.reinitializeRestLocal();
    assertEquals("true", RestConfigManager.getHandlerConfigParams().get("enabled"));
    RestConfigManager.enableServicesDirectoryLocal(false, null);
    site.getConfigStore().writeJSON("system/handlers/rest-servicesdirectory.json", new JSONObject().put("enabled", "true"));
    RestConfigManager.clearLocalRestCache("Maps/Roads.MapServer", null, null, null);
    assertEquals("true", RestConfigManager.getHandlerConfigParams().get("enabled"));
  }

  @Test
  public void sslOfThisMachineAndItsWebServersKeystore() throws Exception {
    createSite();
    String name = SiteManager.localMachineName();
    // Enabling marks SSL in this machine's config, and removing the SSL configuration clears it
    // again.
    SSLManager.enableSSLLocal(true, null, null, false, true);
    assertTrue(site.getServerMachineManager().getServerMachineConfig(name).isSSLEnabled());
    assertTrue("as its config says", SSLManager.isSSLEnabledLocal());
    SSLManager.removeSSLConfigurationLocal(false);
    assertFalse(site.getServerMachineManager().getServerMachineConfig(name).isSSLEnabled());
    SSLManager.generateCertificate("web", null, -1, null, null, -1, new ServerMachine(name), false, null);
    assertEquals("web.crt", SSLManager.exportCertificateLocal("web", null).get(2));

    // With the machine config cleared, the local check follows the web server's server.xml. It is
    // false while that file is missing and true once its connector declares SSLEnabled.
    assertFalse(SSLManager.isSSLEnabledLocal());
    File serverXml = new File(home, "webserver/conf/server.xml");
    serverXml.getParentFile().mkdirs();
    Files.writeString(serverXml.toPath(), "<Server><Service><Connector port='6443' SSLEnabled='true'/></Service></Server>");
    assertTrue(SSLManager.isSSLEnabledLocal());
    File keystore = new File(home, "web.p12");
    Files.write(keystore.toPath(), new byte[] {1});
    // A keystore that exists is written into server.xml as the keystoreFile attribute. A path with
    // no file behind it is refused.
    SSLManager.updateWebServerKeystoreConfig(keystore.getPath(), "pw", null);
    assertTrue(Files.readString(serverXml.toPath()).contains("keystoreFile=\"" + keystore.getPath() + "\""));
    assertThrows("no such keystore", AdminException.class,
        () -> SSLManager.updateWebServerKeystoreConfig(new File(home, "none.p12").getPath(), "pw", null));
  }

  @Test
  public void platformServicesStartAndStopHereOnceThereIsASite() throws Exception {
    // Without a site the manager refuses. Once a site exists and the service's file is written,
    // the service reads as stopped until started, and start and stop each return the state they
    // leave.
    assertThrows("no site", AdminException.class, () -> site.getPlatformServicesManager().startServiceLocal("sync"));
    createSite();
    site.getConfigStore().writeJSON("system/platformservices/sync.json", new JSONObject().put("id", "sync"));
    PlatformServicesManager services = site.getPlatformServicesManager();
    assertEquals(State.STOPPED, services.getServiceStatusByIdLocal("sync"));
    assertEquals(State.STARTED, services.startServiceLocal("sync"));
    assertEquals(State.STARTED, services.getServiceStatusByIdLocal("sync"));
    assertEquals(State.STOPPED, services.stopServiceLocal("sync"));
    assertEquals(State.STOPPED, services.getServiceStatusByIdLocal("sync"));
  }

  static ConfigStoreConnection connection(File folder) {
    return ConfigStoreConnection.fromJSONString(new JSONObject().put("type", "FILESYSTEM").put("connectionString", folder.getPath()).toString());
  }
}
