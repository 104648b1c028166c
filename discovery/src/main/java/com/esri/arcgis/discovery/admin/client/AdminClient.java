package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.Context;

/**
 * What the services web app asks of the site, answered in this process from the config store
 * through {@link SiteManager}. Folder and service names are matched as the engine matches them:
 * the exact name first, else one differing only in case.
 */
public class AdminClient {
  /** The system property that names the JNDI context factory of the engine. */
  private static final String JNDI_FACTORY_PROPERTY = "arcgis.jndi.factory";
  /** The version of the SOAP messages the services speak. */
  private static final String MESSAGE_VERSION = "esriArcGISVersion101";
  /** The catalog takes SOAP and binary messages alike. */
  private static final String MESSAGE_FORMAT = "esriServiceCatalogMessageFormatSoapOrBin";

  private final SiteManager siteManager = SiteManager.getInstance();

  /** @throws AdminClientException when no site is configured */
  public AdminClient() throws AdminClientException {
    // Checked only once here. getSystemProperties checks again on each call, and the other methods
    // do not.
    if (!siteManager.isSiteConfigured()) {
      throw new AdminClientException("The site is not configured.");
    }
  }

  public SiteManager getSiteManager() {
    return siteManager;
  }

  /**
   * The JNDI environment of each cluster ({@code clusters/<name>.json}), by cluster name: the
   * context factory the system property {@value #JNDI_FACTORY_PROPERTY} names (left out when it is
   * unset), {@code arcgis.configstore} (the config store folder) and {@code cluster} (the name).
   */
  public Map<String, Properties> getClusterLookupInfos() throws AdminClientException {
    // A TreeMap keeps the clusters sorted by name. When two files give the same clusterName, the
    // later file in sorted order replaces the earlier one.
    Map<String, Properties> infos = new TreeMap<String, Properties>();
    String factory = System.getProperty(JNDI_FACTORY_PROPERTY);
    for (File file : FileUtil.listSorted(store("clusters"))) {
      String fileName = file.getName();
      // Subfolders and files that are not .json are skipped.
      if (!file.isFile() || !fileName.endsWith(".json")) {
        continue;
      }
      // Without a "clusterName" the file name without ".json" is used, e.g. "east.json" gives
      // "east".
      String name = readJSON(file).optString("clusterName", fileName.substring(0, fileName.length() - ".json".length()));
      Properties env = new Properties();
      // Properties is a Hashtable, which takes no null value, so the factory entry is left out
      // when the property is unset.
      if (factory != null) {
        env.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
      }
      // This is an absolute path, so the environment does not depend on the working directory of
      // the process that uses it.
      env.setProperty(PathFinder.CONFIG_STORE, siteManager.getConfigStoreDir().getAbsolutePath());
      env.setProperty("cluster", name);
      infos.put(name, env);
    }
    return infos;
  }

  /**
   * A folder, or null when there is none. The root folder ("/", also null or "") is always there;
   * any other is a folder under {@code services/}. Each may have a {@code folder.json} giving
   * {@code "webEncrypted"}; every folder is when the site takes HTTPS only ({@link #isHttpsOnly()}).
   */
  public Folder getFolder(String folderName) throws AdminClientException {
    File dir = findFolder(folderName);
    if (dir == null) {
      return null;
    }
    // The root is reported as "/", not as the name of the services directory.
    Folder folder = new Folder(ServiceNameBuilder.isRootFolder(folderName) ? "/" : dir.getName());
    File file = new File(dir, "folder.json");
    // && binds tighter than ||. HTTPS-only decides alone, and folder.json is read only when that
    // is false and the file exists. A folder.json that cannot be parsed then throws.
    folder.setWebEncrypted(isHttpsOnly() || file.isFile() && readJSON(file).optBoolean("webEncrypted", false));
    return folder;
  }

  /** The names of the folders other than the root, sorted. */
  public String[] getFolderNames() throws AdminClientException {
    List<String> names = new ArrayList<String>();
    // Only directories count. Service files at the root are not folders, and names keep their
    // stored case.
    for (File child : FileUtil.listSorted(store("services"))) {
      if (child.isDirectory()) {
        names.add(child.getName());
      }
    }
    return names.toArray(new String[0]);
  }

  /**
   * A service ({@code services/[<folder>/]<name>.<type>.json}), or null when there is none.
   */
  public Service getService(String folderName, String serviceName, String serviceType) throws AdminClientException {
    try {
      // A new ConfigStore and ServiceManager are built on each call, so the store is read fresh
      // every time.
      return new ServiceManager(new ConfigStore(siteManager.getConfigStoreDir())).getService(folderName, serviceName, serviceType);
    } catch (AdminException | RuntimeException e) {
      throw new AdminClientException("Cannot read the service " + serviceName + "." + serviceType + ".", e);
    }
  }

  /** @throws AdminClientException when the site is not configured (any more) */
  public SystemProperties getSystemProperties() throws AdminClientException {
    // The site can stop being configured after this client was built.
    if (!siteManager.isSiteConfigured()) {
      throw new AdminClientException("The site is not configured.");
    }
    try {
      return siteManager.getSystemManager().getProperties();
    } catch (AdminException | RuntimeException e) {
      throw new AdminClientException("Cannot read the system properties.", e);
    }
  }

  /** The server directories of one type. */
  public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminClientException {
    try {
      return siteManager.getSystemManager().getAllDirectories(type);
    } catch (AdminException | RuntimeException e) {
      throw new AdminClientException("Cannot read the server directories.", e);
    }
  }

  public String getMessageVersion() {
    return MESSAGE_VERSION;
  }

  public String getMessageFormat() {
    return MESSAGE_FORMAT;
  }

  /** The "tokenServiceURL" of {@code security/config.json}, or null. */
  public String getTokenServiceURL() throws AdminClientException {
    // The null default gives null when the key is absent.
    return readSecurityConfig().optString("tokenServiceURL", null);
  }

  /** The "tokenRequired" of {@code security/config.json}; false when it is not set. */
  public boolean isTokenRequired() throws AdminClientException {
    return readSecurityConfig().optBoolean("tokenRequired", false);
  }

  /**
   * Whether the site takes HTTPS only: protocol HTTPS in {@code security/config.json} ("sslEnabled"
   * and not "httpEnabled", see SecurityConfig).
   */
  public boolean isHttpsOnly() throws AdminClientException {
    JSONObject config = readSecurityConfig();
    // "httpEnabled" defaults to true, so a config with only "sslEnabled" is not HTTPS only, and
    // neither is a missing config.
    return config.optBoolean("sslEnabled", false) && !config.optBoolean("httpEnabled", true);
  }

  private JSONObject readSecurityConfig() throws AdminClientException {
    File file = new File(store("security"), "config.json");
    // A missing file reads as an empty object, so every opt call returns its default.
    return file.isFile() ? readJSON(file) : new JSONObject();
  }

  private File store(String part) {
    return new File(siteManager.getConfigStoreDir(), part);
  }

  /** The folder of a folder name, the root for null, "" or "/"; null when there is none. */
  private File findFolder(String folderName) {
    File services = store("services");
    if (ServiceNameBuilder.isRootFolder(folderName)) {
      return services;
    }
    File dir = FileUtil.findChild(services, folderName);
    // A plain file of that name is not a folder.
    return dir != null && dir.isDirectory() ? dir : null;
  }

  private static JSONObject readJSON(File file) throws AdminClientException {
    try {
      // Read failures and parse failures both become an AdminClientException that names the file.
      return new JSONObject(FileUtil.readFileAsString(file.getPath()));
    } catch (IOException | RuntimeException e) {
      throw new AdminClientException("Cannot read " + file + ".", e);
    }
  }
}
