/*
 * Tests drive the admin /system jobs (server directories, web adaptors, properties, config store
 * moves, licences, deployment mode, REST handler settings, platform services, async jobs and
 * events) through the managers of the SiteManager singleton. Before each test a new product home
 * with a site is made, and the system manager and config store are read from the singleton again.
 * Counts such as the nine default directories therefore start the same in every test. Background
 * jobs are polled with awaitEnd until they leave EXECUTING, and their status, errors and results
 * are then read from the AsyncJobsManager.
 */
package com.esri.arcgis.discovery.admin.system;

import static com.esri.arcgis.discovery.admin.TestSite.createSite;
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
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.RSACrypto;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;

/** The jobs of /system, through the managers their servlets call, on a site created in a fresh product home each. */
public class SystemManagerTest {
  /**
   * One instance serves every test; freshSite re-reads the system manager and store from it after
   * the new site is made, so no test uses a manager left from an earlier site.
   */
  SiteManager site = SiteManager.getInstance();
  SystemManager system;
  ConfigStore store;
  File home;

  @Before
  public void freshSite() throws Exception {
    // The home and site are made before the managers are read, so the managers belong to this
    // test's site.
    home = newHomeWithSite("system");
    system = site.getSystemManager();
    store = site.getConfigStore();
  }

  @Test
  public void listRegisterEditAndUnregisterDirectories() throws Exception {
    // A new site has nine directories in all, one of them SYSTEM and one UPLOADS, so the two
    // registered below bring the total to eleven.
    assertEquals(1, store.getAllServerDirs(ServerDirectoryType.SYSTEM).length);
    assertEquals(1, store.getAllServerDirs(ServerDirectoryType.UPLOADS).length);
    ServerDirectory maps = new ServerDirectory("maps", new File(home, "maps").getPath(), ServerDirectoryType.CACHE);
    // Registering creates the folder at the given path when it does not exist yet.
    system.registerDirectory(maps);
    assertTrue(new File(home, "maps").isDirectory());
    system.registerDirectories(new ServerDirectory[] {
      new ServerDirectory("out2", new File(home, "out2").getPath(), ServerDirectoryType.OUTPUT) });
    assertEquals(11, system.getAllDirectories().length);

    maps.setCleanupMode(ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED);
    maps.setMaxFileAge(60);
    system.editDirectory(maps);
    // Index 1 is the new directory because the site's own cache directory is listed first; mode
    // and age read back only if the edit reached the stored copy.
    ServerDirectory edited = system.getAllDirectories(ServerDirectoryType.CACHE)[1];
    assertEquals(ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED, edited.getCleanupMode());
    assertEquals(60, edited.getMaxFileAge());

    // Unregistering drops only the record; the folder on disk is left in place.
    system.unregisterDirectory("maps");
    assertEquals(1, system.getAllDirectories(ServerDirectoryType.CACHE).length);
    assertTrue("the folder stays", new File(home, "maps").isDirectory());
  }

  @Test
  public void directoriesRefusedUnknownKeptOrWithoutAFolder() throws Exception {
    // Four names the site keeps and one that was never registered are each refused, and the total
    // stays at the default nine.
    for (String name : new String[] {"arcgiskml", "arcgisuploads", "arcgisinput", "arcgisjobregistry", "nothing"}) {
      assertThrows(name, AdminException.class, () -> system.unregisterDirectory(name));
    }
    assertEquals(9, system.getAllDirectories().length);
    // An empty regular file stands where a parent folder would be, so the directory under it
    // cannot be created and registration fails.
    File notAFolder = new File(home, "file");
    Files.write(notAFolder.toPath(), new byte[0]);
    assertThrows(AdminException.class,
        () -> system.registerDirectory(new ServerDirectory("bad", new File(notAFolder, "sub").getPath(), ServerDirectoryType.JOBS)));
    // Edits are refused for a name that is not registered and for a kept directory given a new
    // type; the UPLOADS count afterwards shows the store did not change.
    for (ServerDirectory kept : new ServerDirectory[] {
        new ServerDirectory("nothing", home.getPath(), ServerDirectoryType.JOBS),
        new ServerDirectory("arcgisuploads", home.getPath(), ServerDirectoryType.CACHE) }) {
      assertThrows(kept.getName(), AdminException.class, () -> system.editDirectory(kept));
    }
    assertEquals(1, store.getAllServerDirs(ServerDirectoryType.UPLOADS).length);
    // Cleaning a directory whose folder does not exist throws rather than doing nothing.
    assertThrows(AdminException.class,
        () -> new ServerDirectory("gone", new File(home, "gone").getPath(), ServerDirectoryType.JOBS).clean());
  }

  @Test
  public void cleanDeletesOnlyFilesOlderThanTheMaxAge() throws Exception {
    ServerDirectory output = system.getAllDirectories(ServerDirectoryType.OUTPUT)[0];
    // The old file sits in a subfolder, so the clean must walk below the top level. It is dated
    // 120 minutes back, which the test expects to exceed a maximum age of 60, while the fresh
    // file, just written, does not.
    File old = new File(output.getDirectoryPath(), "a/old.png");
    File fresh = new File(output.getDirectoryPath(), "fresh.png");
    old.getParentFile().mkdirs();
    Files.write(old.toPath(), new byte[1]);
    Files.write(fresh.toPath(), new byte[1]);
    old.setLastModified(System.currentTimeMillis() - 120 * 60000L);
    // With no cleanup mode set, clean keeps every file whatever its age.
    output.clean();
    assertTrue("no cleanup mode", old.isFile());
    output.setCleanupMode(ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED);
    output.setMaxFileAge(60);
    output.clean();
    assertFalse(old.exists());
    assertTrue(fresh.isFile());
  }

  @Test
  public void registerWebAdaptorGetsTheSharedKeyEncryptedWithItsKey() throws Exception {
    // A 2048-bit key gives 256-byte RSA blocks, which is the length the ciphertext is cut to
    // below; RSACrypto takes both keys as lowercase hex of their standard encodings, made by hex.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair key = generator.generateKeyPair();
    RSACrypto crypto = new RSACrypto(hex(key.getPrivate().getEncoded()), hex(key.getPublic().getEncoded()));

    // The id is left empty; registration assigns one, which the last assertion checks.
    WebAdaptor adaptor = new WebAdaptor("https://www.example.com/arcgis", "WEB1", "");
    WebAdaptorConfig config = system.registerWebAdaptor(adaptor);
    String sharedKey = store.getWebAdaptorConfig().getSharedKey();
    assertNotNull(sharedKey);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
    // The hex ciphertext becomes a BigInteger, whose toByteArray adds a leading zero byte when the
    // top bit is set, giving 257 bytes; only the last 256 are kept for the cipher.
    byte[] encrypted = new BigInteger(crypto.encrypt(config.getSharedKey()), 16).toByteArray();
    encrypted = Arrays.copyOfRange(encrypted, encrypted.length - 256, encrypted.length);
    // Decrypting with the private key under PKCS#1 padding must yield exactly the shared key the
    // store holds.
    assertEquals(sharedKey, new String(cipher.doFinal(encrypted), "UTF-8"));

    WebAdaptor[] all = system.getAllWebAdaptors();
    assertEquals(1, all.length);
    assertEquals("WEB1", all[0].getMachineName());
    assertFalse(all[0].getId().isEmpty());
  }

  @Test
  public void updateAndUnregisterWebAdaptorAndItsConfig() throws Exception {
    system.registerWebAdaptor(new WebAdaptor("http://wa/arcgis", "WEB1", "wa1"));
    // The adaptor is read back, unregistered and registered again with new ports, so registering
    // can replace one; it keeps the id wa1, as the later unregister by that id shows.
    WebAdaptor adaptor = system.getWebAdaptor("wa1");
    system.unregisterWebAdaptor("wa1");
    adaptor.setHttpPort(8080);
    adaptor.setRefreshServerListInterval(5);
    system.registerWebAdaptor(adaptor);
    // The lookup here is by URL with a trailing slash, and it still finds the adaptor registered
    // without one.
    JSONObject json = system.getWebAdaptor("http://wa/arcgis/").toJSON();
    assertEquals(8080, json.getInt("httpPort"));
    assertEquals(5, json.getInt("refreshServerListInterval"));

    // Setting a config replaces the shared key that registration created.
    system.updateWebAdaptorConfig(new WebAdaptorConfig("k2"));
    assertEquals("k2", system.getWebAdaptorConfig().getSharedKey());

    system.unregisterWebAdaptor("wa1");
    assertEquals(0, system.getAllWebAdaptors().length);
    assertThrows("an unknown web adaptor", AdminException.class, () -> system.unregisterWebAdaptor("wa1"));
  }

  @Test
  public void propertiesAreValidatedAndSet() throws Exception {
    // One valid value of each checked kind: an absolute URL, a boolean and a non-zero cache size.
    SystemProperties properties = new SystemProperties("{\"WebContextURL\":\"https://gis.example.com/arcgis\","
        + "\"disableAdminDirectoryCache\":true,\"CacheSizeForSecureTileRequests\":10}");
    properties.validate();
    system.setProperties(properties);
    assertEquals("https://gis.example.com/arcgis", system.getProperties().getString("WebContextURL"));
    // The static check reads the value just set on this site.
    assertTrue(SystemProperties.checkDisableAdminDirectoryCache());
    // Each bad value breaks one rule: a URL without a scheme, a string where a boolean is needed,
    // and a cache size of zero.
    for (String bad : new String[] {"{\"WebContextURL\":\"gis.example.com\"}", "{\"disableAdminDirectoryCache\":\"yes\"}",
        "{\"CacheSizeForSecureTileRequests\":0}"}) {
      assertThrows(bad, AdminException.class, () -> new SystemProperties(bad).validate());
    }
  }

  @Test
  public void editConfigStoreMovesItAsAnAsyncJob() throws Exception {
    File moved = new File(home, "moved-store");
    ConfigStoreConnection connection = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
    connection.setConnectionString(moved.getPath());
    // Naming the current store through the arcgis.configstore system property makes the
    // synchronous move refused, and the site stays ready. The property is cleared in finally so it
    // cannot affect the async move below or later tests in the same JVM.
    System.setProperty("arcgis.configstore", new File(home, "config-store").getPath());
    try {
      assertThrows("the setting names the store", AdminException.class, () -> site.updateConfigStoreConn(connection, true));
      assertTrue(site.isSiteReady());
    } finally {
      System.clearProperty("arcgis.configstore");
    }
    // The same move run as a background job returns a job id at once; once it completes it reports
    // a single empty error string.
    String job = site.updateConfigStoreConnAsync(connection, true);
    AsyncJobsManager jobs = site.getAsyncJobsManager();
    awaitEnd(jobs, job);
    assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(job));
    assertArrayEquals(new String[] {""}, jobs.getJobErrors(job));
    // site.json now lives only at the new path, and the factory's connection names that path.
    assertTrue(new File(moved, "site.json").isFile());
    assertFalse(new File(home, "config-store/site.json").exists());
    assertEquals(moved.getPath(), ConfigStoreFactory.getConfigStoreConnection().getConnectionString());
    assertTrue(site.isSiteReady());
    // The super user is still there after the move, so the site's security data moved with the
    // store.
    assertEquals("psa", site.getSecurityManager().getSuperUserName());
    // system was taken in freshSite, before the move, yet its write lands in the moved store.
    system.setProperties(new SystemProperties("{\"WebContextURL\":\"https://gis.example.com/arcgis\"}"));
    assertTrue("a manager taken before the move writes the moved store", new File(moved, "system/properties.json").isFile());
    // The lambda passes if either call throws; the first points back at the moved store, the
    // second at a folder that holds no store.
    assertThrows("a folder without a store", AdminException.class, () -> {
      site.updateConfigStoreConn(connection, false);
      connection.setConnectionString(new File(home, "empty").getPath());
      site.updateConfigStoreConn(connection, false);
    });
  }

  @Test
  public void licencesAreNoneWithoutAKeyCodesFile() throws Exception {
    LicenseManager licenses = site.getLicenseManger();
    assertEquals(0, License.toJSON(licenses.queryLicenses("")).getJSONArray("features").length());
    assertEquals("", licenses.readKeyCodesFile(""));
  }

  @Test
  public void deploymentModeIsSetAndTheClusterRestarted() throws Exception {
    // A new site starts unoptimized with a single cluster, default, whose JSON file the stop and
    // start below rewrite.
    DeploymentConfig config = system.getDeploymentConfig();
    assertFalse(config.optimizedClusterEnabled());
    assertEquals(1, store.getAllClusters().length);
    config.enableOptimizedCluster();
    system.setDeploymentConfig(config);
    assertTrue(system.getDeploymentConfig().optimizedClusterEnabled());
    // Stopping and starting record the configured state in clusters/default.json, which is read
    // here straight from the store.
    ClusterManager.getInstance().stopCluster("default");
    assertEquals("STOPPED", store.readJSON("clusters/default.json").getString("configuredState"));
    ClusterManager.getInstance().startCluster("default");
    assertEquals("STARTED", store.readJSON("clusters/default.json").getString("configuredState"));
  }

  @Test
  public void servicesDirectorySettingsAndTheRestCache() throws Exception {
    // The handler settings come back as a raw map. By the time enableServicesDirectory has run,
    // the key set through setHandlerConfigParams is in rest-servicesdirectory.json.
    @SuppressWarnings("unchecked")
    Map<String, String> params = RestConfigManager.getHandlerConfigParams();
    params.put("allowedOrigins", "*");
    RestConfigManager.setHandlerConfigParams(params);
    RestConfigManager.enableServicesDirectory(false);
    assertEquals("*", store.readJSON("system/handlers/rest-servicesdirectory.json").getString("allowedOrigins"));
    // Writing the file directly bypasses the manager, so reads keep the cached value until
    // clearRestCache; after that the file's value is seen.
    store.writeJSON("system/handlers/rest-servicesdirectory.json", new JSONObject(new HashMap<String, String>(
        Map.of("allowedOrigins", "a.example.com"))));
    assertEquals("cached", "*", RestConfigManager.getHandlerConfigParams().get("allowedOrigins"));
    assertTrue(RestConfigManager.clearRestCache("Maps/Roads", "MapServer", "Maps"));
    assertEquals("a.example.com", RestConfigManager.getHandlerConfigParams().get("allowedOrigins"));
    // Deleting and recreating the site leaves neither the cached nor the stored setting, so the
    // key is absent.
    site.deleteSite();
    createSite();
    assertNull("a new site has none of the old one's", RestConfigManager.getHandlerConfigParams().get("allowedOrigins"));
  }

  @Test
  public void platformServicesStartStopAndStatus() throws Exception {
    // The service is defined only by writing its JSON into the store, and the manager finds it
    // there.
    store.writeJSON("system/platformservices/sync.json", new JSONObject().put("id", "sync").put("serviceType", "SYNC"));
    PlatformServicesManager services = site.getPlatformServicesManager();
    assertEquals(1, services.getServices().size());
    assertEquals("SYNC", services.getServiceById("sync").toJSON().getString("serviceType"));
    // A defined service starts stopped; start returns it with its configured state set, and its
    // real-time state follows.
    assertEquals("STOPPED", services.getServiceStatusById("sync").toJSON().getString("realTimeState"));
    assertEquals("STARTED", services.startService("sync").toJSON().getString("configuredState"));
    assertEquals("STARTED", services.getServiceStatusById("sync").toJSON().getString("realTimeState"));
    services.stopService("sync");
    assertEquals("STOPPED", services.getServiceById("sync").toJSON().getString("configuredState"));
    // An id with no definition is refused.
    assertThrows(AdminException.class, () -> services.startService("nothing"));
  }

  @Test
  public void asyncJobsListStatusResultAndCancel() throws Exception {
    AsyncJobsManager jobs = site.getAsyncJobsManager();
    // The latch is never counted down, so the wait job stays EXECUTING until it is cancelled.
    CountDownLatch hold = new CountDownLatch(1);
    String running = jobs.submit("wait", () -> {
      hold.await();
      return null;
    });
    // The callable's return value becomes the job result, read through the static
    // getAsyncJobResult; the name given to submit is stored as the operation attribute.
    String done = jobs.submit("answer", () -> Map.of("result", 42));
    awaitEnd(jobs, done);
    assertTrue(Arrays.asList(jobs.getAllAsyncJobs()).containsAll(Arrays.asList(running, done)));
    assertEquals(Map.of("result", 42), AsyncJobsManager.getAsyncJobResult(done));
    assertEquals("answer", jobs.getJobAttributes(done).get("operation"));
    assertEquals(AsyncJobStatus.EXECUTING, jobs.getJobStatus(running));

    // Cancelling changes only a job that is still executing; a completed job keeps COMPLETED and
    // its messages, the second of which is the completion message.
    jobs.cancelJob(running);
    assertEquals(AsyncJobStatus.CANCELLED, jobs.getJobStatus(running));
    jobs.cancelJob(done);
    assertEquals("a finished job stays as it ended", AsyncJobStatus.COMPLETED, jobs.getJobStatus(done));
    assertEquals("Completed.", jobs.getJobMessages(done)[1]);
    // An unknown id reports UNAVAILABLE instead of throwing.
    assertEquals(AsyncJobStatus.UNAVAILABLE, jobs.getJobStatus("nothing"));
  }

  @Test
  public void aSiteCreatedInTheBackgroundIsPolledAsAJob() throws Exception {
    // The per-test site is deleted so that createNewSiteAsync builds a new one; once the job
    // completes, its operation attribute names createNewSite and the site is ready.
    site.deleteSite();
    String job = site.createNewSiteAsync(new User("psa", "secret1"), "http://here:6080/arcgis/admin", null, null, null, null);
    AsyncJobsManager jobs = site.getAsyncJobsManager();
    awaitEnd(jobs, job);
    assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(job));
    assertEquals("createNewSite", jobs.getJobAttributes(job).get("operation"));
    assertTrue(site.isSiteReady());
  }

  @Test
  public void eventsRecordTheSystemChanges() throws Exception {
    // On a new site, a register followed by an unregister gives exactly two events, oldest first,
    // so the unregister is at index 1.
    system.registerWebAdaptor(new WebAdaptor("http://wa/arcgis", "WEB1", "wa1"));
    system.unregisterWebAdaptor("wa1");
    Event[] events = system.getAllEvents();
    assertEquals(2, events.length);
    assertEquals("Web adaptor unregistered", Event.toJSON(events).getJSONArray("events").getJSONObject(1).getString("title"));
  }

  /**
   * Polls every 50 ms up to 100 times, about five seconds, and returns as soon as the job is no
   * longer EXECUTING. On timeout it returns quietly, so the caller's status assertion is what
   * fails.
   */
  static void awaitEnd(AsyncJobsManager jobs, String job) throws InterruptedException {
    for (int i = 0; i < 100 && jobs.getJobStatus(job) == AsyncJobStatus.EXECUTING; i++) {
      Thread.sleep(50);
    }
  }

  /**
   * Writes two lowercase hex digits per byte; %x on a negative byte gives its unsigned value, so
   * -1 becomes ff.
   */
  static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
