package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.kml.KmlContentManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.site.ExportFormat;
import com.esri.arcgis.discovery.admin.site.ImportOpException;
import com.esri.arcgis.discovery.admin.site.ImportOpMsg;
import com.esri.arcgis.discovery.admin.site.ImportSiteOpResult;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

/**
 * The site, over its config store: a folder of JSON files, read fresh on each call so that a site
 * laid down or changed while the server runs is seen. The site is configured when
 * {@code site.json} is there, and ready unless that file says {@code "ready": false}.
 * <p>
 * The site jobs (create, join, delete, export, import) run one at a time; a job asked for while
 * another runs fails at once. Creating or joining a site writes {@code site.json} with
 * {@code "ready": false} first and marks it ready last; a job that fails puts the store back as it
 * was (the files are saved aside in a zip first).
 * <p>
 * The server's RSA key, which clients encrypt parameters with ({@link #getPublicAndModulus()},
 * {@link #decryptString(String)}), is {@code security/rsa-key.json} of the store:
 * {@code {"modulus":<hex>,"publicExponent":<hex>,"privateExponent":<hex>}}. It is made when first
 * asked for, even before there is a site, and it stays when a site is created.
 */
public class SiteManager {
  private static final SiteManager instance = new SiteManager();

  private static final String READY = "ready";
  private static final String RSA_KEY_FILE = "security/rsa-key.json";
  private static final String MODULUS = "modulus";
  private static final String PUBLIC_EXPONENT = "publicExponent";
  private static final String PRIVATE_EXPONENT = "privateExponent";
  private static final String RSA = "RSA";
  /** Clients encrypt with PKCS#1 v1.5 padding and send the cipher text in hex. */
  private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";
  private static final int RSA_KEY_BITS = 2048;
  /** The site's log settings (see {@link LogConfig}). */
  public static final String LOG_CONFIG_FILE = "system/log-config.json";
  private static final String SERVICES = "services";
  private static final String DEFAULT_CLUSTER = "default";
  /** The default server directories are under this folder of the product home. */
  private static final String DIRECTORIES_HOME = "directories";
  /** Exports without a location go to this folder of the product home. */
  private static final String EXPORTS_HOME = "exports";
  private static final ServerDirectoryType[] PUBLIC_TYPES = {
    ServerDirectoryType.CACHE, ServerDirectoryType.JOBS, ServerDirectoryType.OUTPUT, ServerDirectoryType.SYSTEM };
  /** The directories kept under the system directory. */
  private static final ServerDirectoryType[] PRIVATE_TYPES = {
    ServerDirectoryType.INPUT, ServerDirectoryType.UPLOADS, ServerDirectoryType.KML, ServerDirectoryType.INDEX,
    ServerDirectoryType.JOBREGISTRY };
  /** The operations and parameters of another server's admin API that joining its site uses. */
  private static final String GENERATE_TOKEN = "/generateToken";
  private static final String EXPORT_SITE = "/exportSite";
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  private static final String CLIENT = "client";
  private static final String REQUEST_IP = "requestip";
  private static final String FORMAT = "f";
  private static final String JSON_FORMAT = "json";
  private static final String TOKEN = "token";
  private static final String LOCATION = "location";

  /** Held by the site job that runs. */
  private final Semaphore siteJob = new Semaphore(1);
  private volatile boolean siteBeingCreated;

  private SiteManager() {
  }

  public static SiteManager getInstance() {
    return instance;
  }

  /** The root folder of the config store ({@link PathFinder#getConfigStoreDir()}). */
  public File getConfigStoreDir() {
    return getConfigStore().getRootDir();
  }

  /** The config store, in the folder of {@link #getConfigStoreDir()} at each call: it follows a move. */
  public ConfigStore getConfigStore() {
    return new ConfigStore();
  }

  public boolean isSiteConfigured() {
    return getConfigStore().getFile(ConfigStore.SITE_FILE).isFile();
  }

  /** Whether the site is configured and ready; a site.json that cannot be read is not ready. */
  public boolean isSiteReady() {
    try {
      JSONObject site = getConfigStore().readJSON(ConfigStore.SITE_FILE);
      // A site.json without "ready" counts as ready; a null read means there is no site.json.
      return site != null && site.optBoolean(READY, true);
    } catch (AdminException e) {
      return false;
    }
  }

  /** Whether a site is being created or joined on this server right now. */
  public boolean isSiteBeingCreated() {
    return siteBeingCreated;
  }

  public SystemManager getSystemManager() {
    return new SystemManager(getConfigStore());
  }

  public SiteSecurityManager getSecurityManager() {
    return new SiteSecurityManager(getConfigStore());
  }

  public ClusterManager getClusterManager() {
    return new ClusterManager(getConfigStore());
  }

  public ServerMachineManager getServerMachineManager() {
    return new ServerMachineManager(getConfigStore());
  }

  public ServiceManager getServiceManager() {
    return new ServiceManager(getConfigStore());
  }

  /** The uploaded items, in the site's UPLOADS server directory. */
  public UploadsManager getUploadsManager() {
    return new UploadsManager(getSystemManager(), ServerDirectoryType.UPLOADS);
  }

  /** The KMZ items, in the site's KML server directory. */
  public KmlContentManager getKmlContentManager() {
    return new KmlContentManager(getSystemManager());
  }

  public MetricManager getMetricManager() {
    return new MetricManager(getConfigStore());
  }

  public DataspaceManager getDataspaceManager() {
    return new DataspaceManager(getConfigStore());
  }

  /** The async jobs of this server. */
  public AsyncJobsManager getAsyncJobsManager() {
    return AsyncJobsManager.getInstance();
  }

  public PermissionManager getPermissionManager() {
    return new PermissionManager(getConfigStore());
  }

  public ExtensionManager getExtensionManager() {
    return new ExtensionManager(getConfigStore());
  }

  /** The licence manager (the callers name it so). */
  public LicenseManager getLicenseManger() {
    return new LicenseManager();
  }

  public PlatformServicesManager getPlatformServicesManager() {
    return new PlatformServicesManager(getConfigStore());
  }

  /** The manager of the site's own tokens, the tokens the services web app takes too. */
  public TokenManager getAdminTokenManager() {
    return TokenManager.getInstance();
  }

  /**
   * The default public server directories: arcgiscache (CACHE), arcgisjobs (JOBS), arcgisoutput
   * (OUTPUT) and arcgissystem (SYSTEM), each a folder of that name under the root.
   *
   * @param rootDir the folder they are under; null for {@code directories} of the product home
   * @param create whether to make the folders
   */
  public ServerDirectory[] getPublicServerDirs(String rootDir, boolean create) {
    File root = rootDir != null ? new File(rootDir) : defaultDirectoriesRoot();
    return serverDirs(root, PUBLIC_TYPES, create).toArray(new ServerDirectory[0]);
  }

  /**
   * The server directories kept under the system directory: arcgisinput (INPUT), arcgisuploads
   * (UPLOADS), arcgiskml (KML), arcgisindex (INDEX) and arcgisjobregistry (JOBREGISTRY).
   *
   * @param systemDirPath the folder of the system directory; null for the default one
   * @param create whether to make the folders
   */
  public static List<ServerDirectory> getPrivateServerDirs(String systemDirPath, boolean create) {
    // By default the system directory is arcgissystem under the directories folder of the product
    // home, the same folder getPublicServerDirs makes.
    File system = systemDirPath != null ? new File(systemDirPath)
        : new File(defaultDirectoriesRoot(), dirName(ServerDirectoryType.SYSTEM));
    return serverDirs(system, PRIVATE_TYPES, create);
  }

  /**
   * Creates a site on this server's config store: {@code site.json} with the site's own
   * credentials, the server directories (their folders made), the cluster with its machines, this
   * machine, the web adaptors' shared key, the log settings, the services root folder and the
   * primary site administrator, a user with the ADMINISTER privilege.
   *
   * @param user the primary site administrator, with the password in clear
   * @param siteUrl the admin URL of this machine
   * @param connection the config store; null for this server's (only that one can be used)
   * @param serverDirs the directories; null for the public ones and those under the system one
   * @param cluster the first cluster; null for "default" (TCP, port 4000) with this machine
   * @param logConfig the log settings; null to set none
   * @return RUNNING: the web server serves the site at once
   * @throws AdminException when a site is configured already, another site job runs, the
   *         connection names another store, or a file cannot be written (the store is then put back)
   */
  public WebServerState createNewSite(User user, String siteUrl, ConfigStoreConnection connection,
      ServerDirectory[] serverDirs, Cluster cluster, LogConfig logConfig) throws AdminException {
    beginSiteJob(true);
    try {
      return doCreateNewSite(user, siteUrl, connection, serverDirs, cluster, logConfig);
    } finally {
      endSiteJob();
    }
  }

  /**
   * Starts {@link #createNewSite} as an async job ({@link AsyncJobsManager}), so that it can be
   * polled; {@link #isSiteBeingCreated()} is true until it ends. A failure is written to the admin
   * log and is the job's error.
   *
   * @return the id of the job
   * @throws AdminException when a site is configured already or another site job runs
   */
  public String createNewSiteAsync(User user, String siteUrl, ConfigStoreConnection connection,
      ServerDirectory[] serverDirs, Cluster cluster, LogConfig logConfig) throws AdminException {
    // The permit taken here on the caller's thread is released by the job's finally on another
    // thread; a Semaphore, unlike a lock, allows that.
    beginSiteJob(true);
    // Checked here too so the caller gets this error at once rather than as the job's error; the
    // permit is given back before throwing.
    if (isSiteConfigured()) {
      endSiteJob();
      throw new AdminException("A site is configured on this server already.");
    }
    // doCreateNewSite checks again when the job runs, since the store is read fresh at each call.
    return getAsyncJobsManager().submit("createNewSite", () -> {
      try {
        doCreateNewSite(user, siteUrl, connection, serverDirs, cluster, logConfig);
        return null;
      } catch (AdminException | RuntimeException e) {
        LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir()).debug(e);
        throw e;
      } finally {
        endSiteJob();
      }
    });
  }

  /**
   * Joins the site of another server: asks that server's admin API for a token
   * ({@code <siteUrl>/generateToken}) and an export of its site ({@code <siteUrl>/exportSite}, which
   * answers the export's location, a URL or a path), copies the export into this server's config
   * store and adds this machine to the site there. The copy is this server's own from then on.
   *
   * @param siteUrl the admin URL of a server of the site
   * @param username a site administrator there
   * @param password the administrator's password
   * @param newSiteUrl the admin URL of this machine
   * @return RUNNING: the web server serves the site at once
   * @throws AdminException when a site is configured here already, another site job runs, the
   *         server cannot be reached or refuses the credentials, or its export cannot be copied (the
   *         store is then put back)
   */
  public WebServerState joinSite(String siteUrl, String username, String password, String newSiteUrl)
      throws AdminException {
    beginSiteJob(true);
    try {
      if (isSiteConfigured()) {
        throw new AdminException("A site is configured on this server already.");
      }
      // One trailing slash is dropped so the operation paths join with a single slash.
      String base = siteUrl.endsWith("/") ? siteUrl.substring(0, siteUrl.length() - 1) : siteUrl;
      Map<String, String> credentials = new HashMap<String, String>();
      credentials.put(USERNAME, username);
      credentials.put(PASSWORD, password);
      // The token is asked for with client=requestip.
      credentials.put(CLIENT, REQUEST_IP);
      credentials.put(FORMAT, JSON_FORMAT);
      String token = post(base + GENERATE_TOKEN, credentials, siteUrl).optString(TOKEN, "");
      // An empty or missing token means the credentials were refused.
      if (token.isEmpty()) {
        throw new AdminException(AgsadminLogCode.INV_LOGIN.params(siteUrl));
      }
      Map<String, String> exportParams = new HashMap<String, String>();
      exportParams.put(TOKEN, token);
      exportParams.put(FORMAT, JSON_FORMAT);
      String location = post(base + EXPORT_SITE, exportParams, siteUrl).optString(LOCATION, "");
      // An answer without a location means there is no export to copy.
      if (location.isEmpty()) {
        throw new AdminException(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(siteUrl));
      }

      File export = fetchExport(location, token, siteUrl);
      try {
        ConfigStoreConnection saved = ConfigStoreFactory.getDefaultConnection(true);
        // The connection is saved as CREATING while the store is replaced, and as READY only after
        // this machine is registered.
        saveConnection(saved, ConfigStoreFactory.CREATING);
        // This machine is registered as the last step of the replace, so a failure there rolls
        // back the copied site as well.
        replaceStore(export, new ImportSiteOpResult(), store -> {
          ServerMachine machine = new ServerMachine(localMachineName());
          machine.setAdminURL(newSiteUrl);
          getServerMachineManager().registerServerMachine(machine);
        });
        saveConnection(saved, ConfigStoreFactory.READY);
        takeUpSite();
      } catch (ImportOpException e) {
        dropConnection();
        String rollback = e.getRollback() == null ? "" : " " + e.getRollback().getMessage();
        throw new AdminException("Cannot join the site of " + siteUrl + ": " + e.getMessage() + rollback, e);
      } catch (AdminException e) {
        dropConnection();
        throw e;
      } finally {
        // The downloaded copy is deleted whether or not the join succeeded.
        export.delete();
      }
      return WebServerState.RUNNING;
    } finally {
      endSiteJob();
    }
  }

  /**
   * Deletes the site: empties the config store ({@code site.json} first, so a failure half way
   * leaves no site) and drops the server's connection to it. The server directories are left.
   *
   * @throws AdminException when no site is configured, another site job runs, or a file cannot be
   *         deleted
   */
  public void deleteSite() throws AdminException {
    beginSiteJob(false);
    try {
      if (!isSiteConfigured()) {
        throw new AdminException("No site is configured on this server.");
      }
      try {
        clearStore(getConfigStore());
      } catch (IOException e) {
        throw new AdminException("Cannot delete the site: " + e.getMessage(), e);
      }
      // The connection is dropped only once the store is empty.
      dropConnection();
      RestConfigManager.clearRestCache(null, null, null);
    } finally {
      endSiteJob();
    }
  }

  /**
   * Exports the site: a zip of the whole config store, named {@code site-<yyyyMMdd-HHmmss-SSS>.zip}.
   *
   * @param format ZIP, the only format
   * @param location the folder to write it to; null for {@code exports} of the product home
   * @return the name of the file
   * @throws AdminException when no site is configured, another site job runs, the location is not
   *         a folder, or the file cannot be written
   */
  public String exportSite(ExportFormat format, String location) throws AdminException {
    beginSiteJob(false);
    try {
      if (!isSiteConfigured()) {
        throw new AdminException("No site is configured on this server.");
      }
      File dir = location != null ? new File(location) : new File(PathFinder.getProductHomeDir(), EXPORTS_HOME);
      // Only the default folder is made; a given location must exist already.
      if (location == null) {
        dir.mkdirs();
      }
      if (!dir.isDirectory()) {
        throw new AdminException("The export location is not a folder: " + location);
      }
      String name = "site-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".zip";
      Path temp = null;
      try {
        // The zip is written to a temporary file in the target folder and moved to its name at the
        // end. A failed export then leaves no half-written file under the final name.
        temp = Files.createTempFile(dir.toPath(), name, ".tmp");
        zip(getConfigStoreDir(), temp.toFile());
        // Two exports in the same millisecond share a name; the later one replaces the earlier.
        Files.move(temp, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        // temp is still null when making the temporary file failed.
        deleteQuietly(temp);
        throw new AdminException("Cannot export the site to " + dir + ": " + e.getMessage(), e);
      }
      return name;
    } finally {
      endSiteJob();
    }
  }

  /**
   * Imports a site export ({@link #exportSite}) over the site: saves the store aside, empties it,
   * unpacks the export and checks it (a {@code site.json}, every {@code .json} file a JSON object).
   * When a step fails the store is put back as it was.
   *
   * @param location the export file
   * @return the steps done
   * @throws ImportOpException when there is no such file, another site job runs, or a step fails;
   *         with the steps done and whether the store was put back
   */
  public ImportSiteOpResult importSite(String location) throws ImportOpException {
    ImportSiteOpResult report = new ImportSiteOpResult();
    try {
      // Acquired outside the try below, so a refused import does not release the running job's
      // permit; the error comes back with an empty report.
      beginSiteJob(false);
    } catch (AdminException e) {
      throw new ImportOpException(e, report, null);
    }
    try {
      // A null location is reported like a missing file.
      File export = location == null ? null : new File(location);
      if (export == null || !export.isFile()) {
        throw new ImportOpException(new AdminException("There is no site export at " + location + "."), report, null);
      }
      replaceStore(export, report, null);
      takeUpSite();
      return report;
    } catch (AdminException e) {
      throw new ImportOpException(e, report, null);
    } finally {
      endSiteJob();
    }
  }

  /**
   * Makes the site now in the store this server's: its saved log settings those of the loggers here,
   * and the REST handler's cached settings dropped.
   *
   * @throws AdminException when the log folder cannot be made
   */
  private void takeUpSite() throws AdminException {
    new LogManager().applySiteLogSettings();
    RestConfigManager.clearRestCache(null, null, null);
  }

  /**
   * Points this server at the config store in another folder: with {@code move}, the files of the
   * store are moved there (the folder must hold no site); without, the folder must hold a site
   * already. The server saves the new connection and reads the store there from then on, after a
   * restart too, the services web app included (its caches are cleared). Where the setting
   * {@code arcgis.configstore} is set, it names the store, and another folder is refused.
   *
   * @throws AdminException when the connection names no folder, the setting names the store, the
   *         folder does not suit, the files cannot be moved, or another site job runs
   */
  public void updateConfigStoreConn(ConfigStoreConnection connection, boolean move) throws AdminException {
    beginSiteJob(false);
    try {
      String path = connection.getConnectionString();
      if (path == null || path.isEmpty()) {
        throw new AdminException("The config store connection names no folder.");
      }
      File target = new File(path).getAbsoluteFile();
      File current = getConfigStoreDir();
      // Pointing at the folder already in use changes nothing, even where the setting fixes the
      // store.
      if (sameFolder(target.getPath(), current.getPath())) {
        return;
      }
      if (System.getProperty(PathFinder.CONFIG_STORE) != null) {
        throw new AdminException("This server keeps its config store in " + current
            + " (setting arcgis.configstore); it cannot use " + target + ".");
      }
      // A folder holds a site when it has a site.json.
      boolean hasSite = new File(target, ConfigStore.SITE_FILE).isFile();
      if (move && hasSite) {
        throw new AdminException("The folder " + target + " holds a config store already.");
      }
      if (!move && !hasSite) {
        throw new AdminException("The folder " + target + " holds no config store.");
      }
      if (move) {
        try {
          // Copied first and cleared after, so a failing copy leaves the current store whole.
          copyTree(current.toPath(), target.toPath());
          clearStore(getConfigStore());
          current.delete();
        } catch (IOException e) {
          throw new AdminException("Cannot move the config store to " + target + ": " + e.getMessage(), e);
        }
      }
      ConfigStoreConnection moved = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
      moved.setConnectionString(target.getPath());
      saveConnection(moved, ConfigStoreFactory.READY);
      SSLManager.restartServersLocal();
    } finally {
      endSiteJob();
    }
  }

  /**
   * Starts {@link #updateConfigStoreConn} as an async job.
   *
   * @return the id of the job
   */
  public String updateConfigStoreConnAsync(ConfigStoreConnection connection, boolean move) throws AdminException {
    return getAsyncJobsManager().submit("updateConfigStoreConnection", () -> {
      updateConfigStoreConn(connection, move);
      return null;
    });
  }

  /**
   * This machine's part of moving the config store: it reads the site's store in its new folder,
   * which holds the site already ({@link #updateConfigStoreConn} without moving). Before this
   * machine has a site, that joins it to the site of the store.
   *
   * @throws AdminException when the connection names no folder, the folder holds no site, or
   *         another site job runs
   */
  public void updateConfigStoreConnLocal(ConfigStoreConnection connection) throws AdminException {
    updateConfigStoreConn(connection, false);
  }

  /**
   * Takes up the site's state again on this machine: the server's key is read anew
   * ({@link #reinitialize()}) and the web apps here drop what they keep of the site (the services
   * web app's copies and security manager ({@link SoapConfigManager#clearSoapCache()}), the REST
   * handler's settings).
   *
   * @param params whether the site is locked meanwhile: no other site job runs
   * @throws AdminException when the site is to be locked and another site job runs
   */
  public void synchronizeWithSiteLocal(SyncWithSiteRequestParams params) throws AdminException {
    // The lock is taken only when asked for and released under the same condition, so a sync
    // without the lock never releases a permit it does not hold.
    if (params.lockSite) {
      beginSiteJob(false);
    }
    try {
      reinitialize();
      SSLManager.restartServersLocal();
    } finally {
      if (params.lockSite) {
        endSiteJob();
      }
    }
  }

  private static void copyTree(Path from, Path to) throws IOException {
    List<Path> paths = new ArrayList<Path>();
    // A missing source copies nothing, but the target folder is still made.
    if (Files.isDirectory(from)) {
      try (Stream<Path> walk = Files.walk(from)) {
        // Sorted, a folder comes before the paths inside it, so it exists before its files are
        // copied.
        walk.sorted().forEach(paths::add);
      }
    }
    Files.createDirectories(to);
    for (Path path : paths) {
      // Resolved from the relative path's string, so the two paths need not belong to the same
      // file system.
      Path target = to.resolve(from.relativize(path).toString());
      if (Files.isDirectory(path)) {
        Files.createDirectories(target);
      } else {
        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * The public exponent and the modulus of the server's RSA key, in hex; the key is made when the
   * store has none. Empty when the key cannot be read or made ({@link #reinitialize()} makes a new
   * one).
   */
  public String[] getPublicAndModulus() {
    try {
      KeyPair key = readRSAKey();
      if (key == null) {
        // createRSAKey(false) reads again under its lock, so two first callers at once end up with
        // one key.
        key = createRSAKey(false);
      }
      RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
      // toString(16) gives lower-case hex without leading zeros.
      return new String[] { publicKey.getPublicExponent().toString(16), publicKey.getModulus().toString(16) };
    } catch (AdminException | RuntimeException e) {
      // An empty array rather than an exception, so callers must check the length.
      return new String[0];
    }
  }

  /**
   * Decrypts what a client encrypted with the server's public key: the cipher text in hex, RSA with
   * PKCS#1 v1.5 padding, the text in UTF-8.
   *
   * @throws AdminException when the server has no key, or the text is not such a cipher text
   */
  public String decryptString(String encrypted) throws AdminException {
    KeyPair key = readRSAKey();
    if (key == null) {
      throw new AdminException("The server has no RSA key.");
    }
    try {
      // The key's size in whole bytes, which is the block size the cipher takes: a 2048-bit
      // modulus gives (2048 + 7) / 8 = 256.
      int length = (((RSAPrivateKey) key.getPrivate()).getModulus().bitLength() + 7) / 8;
      // BigInteger drops leading zero bytes and puts a zero byte in front when the top bit is set,
      // so a 256-byte block can come back shorter than 256 bytes or as 257 bytes starting with 0.
      // A blank or non-hex text throws NumberFormatException, which is reported as an
      // AdminException below.
      byte[] value = new BigInteger(encrypted.trim(), 16).toByteArray();
      // Only that one extra leading zero is allowed; any other value longer than the block cannot
      // be a cipher text for this key.
      if (value.length > length + 1 || (value.length == length + 1 && value[0] != 0)) {
        throw new IllegalArgumentException("The cipher text is longer than the key.");
      }
      // The value is right-aligned in a zero-filled block of exactly the key's size. A 255-byte
      // value lands at offsets 1 to 255. A 257-byte one loses its leading zero.
      byte[] block = new byte[length];
      int copied = Math.min(value.length, length);
      System.arraycopy(value, value.length - copied, block, length - copied, copied);
      Cipher cipher = Cipher.getInstance(RSA_CIPHER);
      cipher.init(Cipher.DECRYPT_MODE, key.getPrivate());
      return new String(cipher.doFinal(block), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new AdminException("Cannot decrypt the value: " + e.getMessage(), e);
    }
  }

  /**
   * Reads the server's state from the store again; the RSA key is made anew when the store's cannot
   * be read.
   */
  public void reinitialize() {
    try {
      // A readable key is kept; only a missing or unreadable one is replaced.
      if (readRSAKey() != null) {
        return;
      }
    } catch (AdminException e) {
      // an unreadable key is replaced below
    }
    try {
      // replace is true so that an unreadable key file is overwritten instead of read again.
      createRSAKey(true);
    } catch (AdminException e) {
      LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
          PathFinder.getDefaultStatsDir()).debug(e);
    }
  }

  private WebServerState doCreateNewSite(User user, String siteUrl, ConfigStoreConnection connection,
      ServerDirectory[] serverDirs, Cluster cluster, LogConfig logConfig) throws AdminException {
    if (isSiteConfigured()) {
      throw new AdminException("A site is configured on this server already.");
    }
    ConfigStore store = getConfigStore();
    ConfigStoreConnection saved = ConfigStoreFactory.getDefaultConnection(true);
    if (connection != null && connection.getConnectionString() != null
        && !sameFolder(connection.getConnectionString(), saved.getConnectionString())) {
      throw new AdminException("This server keeps its config store in " + saved.getConnectionString()
          + " (setting arcgis.configstore); it cannot use " + connection.getConnectionString() + ".");
    }

    // The store is saved aside before the first write, so that a failure at any later step can put
    // it back as it was.
    File backup;
    try {
      backup = backupStore(store);
    } catch (IOException e) {
      throw new AdminException("Cannot save the config store aside: " + e.getMessage(), e);
    }
    try {
      // The saved connection says CREATING while the site is built; it says READY only after
      // site.json is marked ready.
      saveConnection(saved, ConfigStoreFactory.CREATING);
      JSONObject site = new JSONObject();
      // site.json is written first and not ready. isSiteConfigured is true from here on, so no
      // second create starts over this one, while isSiteReady stays false until the end.
      site.put(READY, false);
      // 16 random bytes each, written as 32 hex characters.
      site.put(ConfigStore.SITE_KEY, randomHex(16));
      site.put(ConfigStore.SITE_PASSWORD, randomHex(16));
      store.writeJSON(ConfigStore.SITE_FILE, site);

      ServerDirectory[] directories = serverDirs;
      if (directories == null) {
        List<ServerDirectory> all = new ArrayList<ServerDirectory>(Arrays.asList(getPublicServerDirs(null, true)));
        all.addAll(getPrivateServerDirs(null, true));
        directories = all.toArray(new ServerDirectory[0]);
      }
      getSystemManager().registerDirectories(directories);

      Cluster firstCluster = cluster != null ? cluster : defaultCluster();
      // The cluster name becomes a file name under the clusters folder, so it is checked before it
      // is used in a path.
      ConfigStore.checkFileName("cluster", firstCluster.getClusterName());
      store.writeJSON(Cluster.CLUSTERS + "/" + firstCluster.getClusterName() + ".json", Cluster.toJSON(firstCluster));

      ServerMachine machine = new ServerMachine(localMachineName());
      machine.setAdminURL(siteUrl);
      getServerMachineManager().registerServerMachine(machine);

      // The web adaptors' shared key: 32 random bytes, 64 hex characters.
      store.writeJSON(ConfigStore.WEB_ADAPTOR_CONFIG_FILE, new WebAdaptorConfig(randomHex(32)).toJSON());
      if (logConfig != null) {
        store.writeJSON(LOG_CONFIG_FILE, logConfig.toJSON());
      }
      File services = store.getFile(SERVICES);
      if (!services.isDirectory() && !services.mkdirs()) {
        throw new AdminException("Cannot make the folder " + services + ".");
      }
      getSecurityManager().updateSuperUserAccount(user);
      takeUpSite();

      // Marked ready only once every other file is written and the administrator exists.
      site.put(READY, true);
      store.writeJSON(ConfigStore.SITE_FILE, site);
      saveConnection(saved, ConfigStoreFactory.READY);
      return WebServerState.RUNNING;
    } catch (AdminException | RuntimeException e) {
      // Any failure, a RuntimeException included, puts the store back and drops the connection. A
      // failure of the restore itself is attached to the first error instead of replacing it.
      try {
        restoreStore(store, backup);
      } catch (IOException restoreFailure) {
        e.addSuppressed(restoreFailure);
      }
      dropConnection();
      if (e instanceof AdminException) {
        throw (AdminException) e;
      }
      // Other failures are wrapped so that callers only ever see AdminException.
      throw new AdminException("Cannot create the site: " + e.getMessage(), e);
    } finally {
      // The backup is deleted whether or not the site was created.
      backup.delete();
    }
  }

  /**
   * Puts the files of a site export in place of the store's: saves the store aside, empties it,
   * unpacks the export, checks the files and runs the last step, if any; when one of these fails,
   * puts the store back.
   */
  private void replaceStore(File export, ImportSiteOpResult report, StoreStep lastStep) throws ImportOpException {
    ConfigStore store = getConfigStore();
    File backup;
    try {
      backup = backupStore(store);
    } catch (IOException e) {
      throw new ImportOpException(new AdminException("Cannot save the config store aside: " + e.getMessage(), e), report, null);
    }
    report.add("Saved the config store aside.");
    try {
      // The store is emptied before unpacking so that no file of the old site stays among the
      // export's.
      clearStore(store);
      int count = unzip(export, store.getRootDir());
      report.add("Unpacked " + count + " files of " + export.getName() + " into the config store.");
      checkSite(store);
      report.add("Checked the site's files.");
      if (lastStep != null) {
        // The last step runs within the rollback, so its failure puts the store back as well.
        lastStep.run(store);
      }
    } catch (AdminException | IOException | RuntimeException e) {
      ImportOpMsg rollback;
      try {
        restoreStore(store, backup);
        rollback = new ImportOpMsg("Rolled back: the config store is as it was before.");
      } catch (IOException | RuntimeException restoreFailure) {
        rollback = new ImportOpMsg("The config store could not be put back as it was: " + restoreFailure.getMessage());
      }
      throw new ImportOpException(e, report, rollback);
    } finally {
      backup.delete();
    }
  }

  /** A step run on the store after its files are in place. */
  private interface StoreStep {
    void run(ConfigStore store) throws AdminException;
  }

  /** There must be a site.json, and every .json file must be a JSON object. */
  private static void checkSite(ConfigStore store) throws AdminException, IOException {
    if (!store.getFile(ConfigStore.SITE_FILE).isFile()) {
      throw new AdminException("This is not a site export: it has no " + ConfigStore.SITE_FILE + ".");
    }
    List<Path> files = new ArrayList<Path>();
    try (Stream<Path> walk = Files.walk(store.getRootDir().toPath())) {
      walk.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".json")).forEach(files::add);
    }
    for (Path file : files) {
      store.readJSON(store.getRootDir().toPath().relativize(file).toString().replace(File.separatorChar, '/'));
    }
  }

  private void beginSiteJob(boolean creating) throws AdminException {
    // tryAcquire does not wait, so a second site job fails at once instead of queueing. Every
    // caller calls this before its try block, so a refused job never reaches endSiteJob. Otherwise
    // it would release a permit it does not hold, and two jobs could then run.
    if (!siteJob.tryAcquire()) {
      throw new AdminException("Another operation on the site is under way; try again later.");
    }
    // Set only once the permit is held, so a refused job leaves the running job's flag as it is.
    siteBeingCreated = creating;
  }

  private void endSiteJob() {
    // The flag is cleared before the permit is released. The other way round, a job that starts in
    // between could have its flag reset to false.
    siteBeingCreated = false;
    siteJob.release();
  }

  /** A zip of the store in a temporary file (readable by its owner only). */
  private static File backupStore(ConfigStore store) throws IOException {
    File backup = Files.createTempFile("config-store-", ".zip").toFile();
    try {
      zip(store.getRootDir(), backup);
    } catch (IOException e) {
      backup.delete();
      throw e;
    }
    return backup;
  }

  private static void restoreStore(ConfigStore store, File backup) throws IOException {
    clearStore(store);
    unzip(backup, store.getRootDir());
  }

  /** Deletes everything in the store, site.json first. */
  private static void clearStore(ConfigStore store) throws IOException {
    // site.json is deleted first, so a failure later in the loop leaves files behind but no
    // configured site.
    Files.deleteIfExists(store.getFile(ConfigStore.SITE_FILE).toPath());
    // listFiles gives null when the root does not exist; there is then nothing to delete.
    File[] children = store.getRootDir().listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          FileUtil.deleteDir(child.getPath());
        } else {
          Files.delete(child.toPath());
        }
      }
    }
  }

  /** Zips the files under a folder, named by their paths under it with '/'. */
  private static void zip(File dir, File target) throws IOException {
    List<Path> files = new ArrayList<Path>();
    // A missing folder gives an empty zip.
    if (dir.isDirectory()) {
      try (Stream<Path> walk = Files.walk(dir.toPath())) {
        // Sorted so the same store always gives its entries in the same order.
        walk.filter(Files::isRegularFile).sorted().forEach(files::add);
      }
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
      for (Path file : files) {
        // Entry names use '/' whatever the platform's separator, so a zip made on one system
        // unpacks on another.
        out.putNextEntry(new ZipEntry(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
        Files.copy(file, out);
        out.closeEntry();
      }
    }
  }

  /**
   * Unpacks a zip into a folder.
   *
   * @return the number of files
   * @throws IOException for a broken zip, or an entry that would land outside the folder
   */
  private static int unzip(File zip, File dir) throws IOException {
    Path root = dir.toPath().toAbsolutePath().normalize();
    Files.createDirectories(root);
    int count = 0;
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        // Resolving and normalizing each name catches entries such as "../x". An entry that would
        // land outside the root, or on the root itself, is refused before anything is written for
        // it.
        Path target = root.resolve(entry.getName()).normalize();
        if (!target.startsWith(root) || target.equals(root)) {
          throw new IOException("The zip entry " + entry.getName() + " lies outside the config store.");
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
          // Only files are counted, not folder entries.
          count++;
        }
      }
    }
    return count;
  }

  /** POSTs a form to another server's admin API; its answer must be a JSON object. */
  private static JSONObject post(String url, Map<String, String> params, String siteUrl) throws AdminException {
    JSONObject answer;
    try {
      answer = HttpUtil.postPropsToURL(url, params, null, null);
    } catch (IOException e) {
      throw new AdminException(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(siteUrl).message(), e);
    }
    // A missing answer is reported like an unreachable server.
    if (answer == null) {
      throw new AdminException(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(siteUrl));
    }
    return answer;
  }

  /**
   * The export another server made, copied into a temporary file: downloaded with the token when
   * the location is a URL, else read from the path (the servers share the folder).
   */
  private static File fetchExport(String location, String token, String siteUrl) throws AdminException {
    File copy = null;
    try {
      copy = Files.createTempFile("site-export-", ".zip").toFile();
      String lower = location.toLowerCase();
      if (lower.startsWith("http://") || lower.startsWith("https://")) {
        // The token goes in the query string, joined with '&' when the location has a query
        // already, and URL-encoded.
        String url = location + (location.contains("?") ? "&" : "?") + TOKEN + "="
            + URLEncoder.encode(token, StandardCharsets.UTF_8.name());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
          // Anything but 200 counts as a failed download.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
          }
          try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
          }
        } finally {
          connection.disconnect();
        }
      } else {
        Files.copy(new File(location).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return copy;
    } catch (IOException e) {
      // The temporary file is deleted on failure so no partial export is left.
      if (copy != null) {
        copy.delete();
      }
      throw new AdminException(AgsadminLogCode.ADMIN_URL_INACCESSIBLE.params(siteUrl).message() + " " + e.getMessage(), e);
    }
  }

  private static void saveConnection(ConfigStoreConnection connection, String status) throws AdminException {
    try {
      ConfigStoreFactory.saveConfigStoreConnection(connection, status);
    } catch (IOException e) {
      throw new AdminException("Cannot save the config store connection: " + e.getMessage(), e);
    }
  }

  private static void dropConnection() {
    try {
      ConfigStoreFactory.deleteConfigStoreConnection();
    } catch (IOException e) {
      // a connection left behind names the same store; nothing is lost
    }
  }

  /** The server's key pair from the store; null when the store has none. */
  private KeyPair readRSAKey() throws AdminException {
    JSONObject json = getConfigStore().readJSON(RSA_KEY_FILE);
    if (json == null) {
      return null;
    }
    try {
      // Both keys are built on the one modulus. A missing member or bad hex is reported as an
      // AdminException, never as null.
      BigInteger modulus = new BigInteger(json.getString(MODULUS), 16);
      KeyFactory factory = KeyFactory.getInstance(RSA);
      PublicKey publicKey = factory.generatePublic(
          new RSAPublicKeySpec(modulus, new BigInteger(json.getString(PUBLIC_EXPONENT), 16)));
      PrivateKey privateKey = factory.generatePrivate(
          new RSAPrivateKeySpec(modulus, new BigInteger(json.getString(PRIVATE_EXPONENT), 16)));
      return new KeyPair(publicKey, privateKey);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new AdminException("The server's RSA key cannot be read: " + e.getMessage(), e);
    }
  }

  /** Makes a key pair and writes it to the store, unless one was made meanwhile or {@code replace}. */
  private synchronized KeyPair createRSAKey(boolean replace) throws AdminException {
    // Callers that found no key read it again under the lock, so concurrent first calls write it
    // only once.
    if (!replace) {
      KeyPair existing = readRSAKey();
      if (existing != null) {
        return existing;
      }
    }
    KeyPair key;
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
      generator.initialize(RSA_KEY_BITS, new SecureRandom());
      key = generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new AdminException("Cannot make an RSA key: " + e.getMessage(), e);
    }
    RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
    JSONObject json = new JSONObject();
    // Written as hex, which readRSAKey parses with radix 16.
    json.put(MODULUS, publicKey.getModulus().toString(16));
    json.put(PUBLIC_EXPONENT, publicKey.getPublicExponent().toString(16));
    json.put(PRIVATE_EXPONENT, ((RSAPrivateKey) key.getPrivate()).getPrivateExponent().toString(16));
    getConfigStore().writeJSON(RSA_KEY_FILE, json);
    return key;
  }

  private static Cluster defaultCluster() {
    Cluster cluster = new Cluster(DEFAULT_CLUSTER);
    ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
    protocol.setTCPClusterPort(ClusterManager.FIRST_CLUSTER_PORT);
    cluster.setProtocol(protocol);
    cluster.addMachine(localMachineName());
    return cluster;
  }

  /** This machine's name in the site: its fully qualified name in upper case. */
  public static String localMachineName() {
    return StringUtil.normalize(AGSIPUtil.getFQLocalHost(), StringUtil.UPPER);
  }

  private static File defaultDirectoriesRoot() {
    return new File(PathFinder.getProductHomeDir(), DIRECTORIES_HOME);
  }

  private static String dirName(ServerDirectoryType type) {
    // The folder name is "arcgis" and the type in lower case; for example, JOBREGISTRY gives
    // arcgisjobregistry.
    return "arcgis" + StringUtil.normalize(type.name(), StringUtil.LOWER);
  }

  private static List<ServerDirectory> serverDirs(File root, ServerDirectoryType[] types, boolean create) {
    List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
    for (ServerDirectoryType type : types) {
      File folder = new File(root, dirName(type));
      if (create) {
        folder.mkdirs();
      }
      // Each directory is named like its folder and given the folder's absolute path.
      dirs.add(new ServerDirectory(dirName(type), folder.getAbsolutePath(), type));
    }
    return dirs;
  }

  private static boolean sameFolder(String a, String b) {
    try {
      // Canonical paths treat links and ".." as the same folder; when they cannot be had, absolute
      // paths are compared.
      return new File(a).getCanonicalFile().equals(new File(b).getCanonicalFile());
    } catch (IOException e) {
      return new File(a).getAbsoluteFile().equals(new File(b).getAbsoluteFile());
    }
  }

  private static String randomHex(int bytes) {
    byte[] value = new byte[bytes];
    new SecureRandom().nextBytes(value);
    // Two hex characters per byte, so the text is twice as long as the byte count.
    return HexFormat.of().formatHex(value);
  }

  private static void deleteQuietly(Path path) {
    if (path != null) {
      try {
        Files.deleteIfExists(path);
      } catch (IOException ignored) {
        // the failure that made it stay is reported
      }
    }
  }

  /** How this machine is to synchronize with its site: whether it locks the site meanwhile. */
  public class SyncWithSiteRequestParams {
    private boolean lockSite;

    public void setLockSite(boolean lockSite) {
      this.lockSite = lockSite;
    }
  }
}
