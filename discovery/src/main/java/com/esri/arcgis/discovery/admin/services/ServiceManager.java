package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingStatus;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.wsh.util.Cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The folders and services of the site, read fresh from the config store, in the layout that the
 * services web app and the engine read, so that a change shows there at once:
 * <pre>
 * services/[&lt;folder&gt;/]folder.json        {"folderName","description","webEncrypted"} (optional)
 * services/[&lt;folder&gt;/]&lt;name&gt;.&lt;type&gt;.json  a {@link Service}; its "configuredState" (STARTED or
 *                                      STOPPED) is what the engine serves
 * iteminfo/[&lt;folder&gt;/]&lt;name&gt;.&lt;type&gt;/     the service's item information: iteminfo.json, the
 *                                      thumbnail thumbnail/thumbnail.png and uploaded files
 *                                      &lt;part folder&gt;/&lt;file&gt;
 * search/datasources/[&lt;folder&gt;/]&lt;name&gt;.json  the data sources of a search service
 * security/federation.json             {"federated":true|false}, the site's federation state
 * </pre>
 * The item information lies beside the services folder, not in it, as the engine takes every
 * folder under {@code services/} for a service folder. The root folder is "" (also null or "/").
 * Names are matched as the engine matches them: the exact name first, else one differing only in
 * case.
 * <p>
 * The services web app keeps copies of the folders and services it served
 * ({@link Cache}); a change to a folder or service drops them ({@link SoapConfigManager#clearSoapCache()}),
 * so that it shows there at once.
 * The real-time state of a service is the engine's: started when the engine looks it up. The
 * statistics are the STAT entries the services web app writes for each service in the statistics
 * folder ({@link PathFinder#getDefaultStatsDir()}, {@code [<folder>/]<name>.<type>.log}).
 */
public class ServiceManager {
  private static final String SERVICES = "services";
  private static final String ITEM_INFO = "iteminfo";
  private static final String ITEM_INFO_FILE = "iteminfo.json";
  private static final String THUMBNAIL = "thumbnail/thumbnail.png";
  private static final String DATA_SOURCES = "search/datasources";
  private static final String FEDERATION_FILE = "security/federation.json";
  private static final String FOLDER_FILE = "folder.json";
  private static final String JSON = ".json";
  private static final String ROOT = "";
  private static final String SEARCH_SERVER = "SearchServer";
  private static final String CONFIGURED_STATE = "configuredState";
  private static final String CLUSTER_NAME = "clusterName";

  private final ConfigStore store;

  public ServiceManager(ConfigStore store) {
    this.store = store;
  }

  /**
   * The root folder, then the other folders in the order of their names.
   *
   * @throws AdminException when a folder file cannot be read
   */
  public Folder[] getAllFolders() throws AdminException {
    List<Folder> folders = new ArrayList<Folder>();
    folders.add(readFolder(ROOT, SERVICES));
    File[] dirs = store.getFile(SERVICES).listFiles(File::isDirectory);
    if (dirs != null) {
      Arrays.sort(dirs);
      for (File dir : dirs) {
        folders.add(readFolder(dir.getName(), SERVICES + "/" + dir.getName()));
      }
    }
    return folders.toArray(new Folder[0]);
  }

  /** A folder, or null when there is none; the root folder is always there. */
  public Folder getFolder(String folderName) throws AdminException {
    String path = folderPath(folderName);
    return path == null ? null : readFolder(isRoot(folderName) ? ROOT : new File(path).getName(), path);
  }

  /**
   * Creates a folder under the root.
   *
   * @throws AdminException when the name is not a plain file name or the folder exists already
   */
  public void createFolder(Folder folder) throws AdminException {
    ConfigStore.checkFileName("folder", folder.getName());
    if (isRoot(folder.getName()) || folderPath(folder.getName()) != null) {
      throw error("The folder '" + folder.getName() + "' exists already.", HttpServletResponse.SC_BAD_REQUEST);
    }
    store.writeJSON(SERVICES + "/" + folder.getName() + "/" + FOLDER_FILE, Folder.toJSON(folder));
  }

  /**
   * Writes a folder's description and whether it is web encrypted.
   *
   * @throws AdminException when there is no such folder
   */
  public void editFolder(Folder folder) throws AdminException {
    store.writeJSON(requireFolder(folder.getName()) + "/" + FOLDER_FILE, Folder.toJSON(folder));
    SoapConfigManager.clearSoapCache();
  }

  /**
   * Deletes a folder with its services, their item information and permissions.
   *
   * @throws AdminException for the root folder or a folder that does not exist
   */
  public void deleteFolder(String folderName) throws AdminException {
    if (isRoot(folderName)) {
      throw error("The root folder cannot be deleted.", HttpServletResponse.SC_BAD_REQUEST);
    }
    String name = new File(requireFolder(folderName)).getName();
    store.delete(SERVICES + "/" + name);
    store.delete(ITEM_INFO + "/" + name);
    store.delete(DATA_SOURCES + "/" + name);
    new PermissionManager(store).deleteFolderPermissions(name);
    SoapConfigManager.clearSoapCache();
  }

  /**
   * The services of a folder (null, "" or "/" for the root), in the order of their file names; none
   * when there is no such folder.
   *
   * @throws AdminException when a service file cannot be read
   */
  public Service[] getAllServices(String folderName) throws AdminException {
    String path = folderPath(folderName);
    File[] files = path == null ? null
        : store.getFile(path).listFiles((dir, name) -> name.endsWith(JSON) && !name.equals(FOLDER_FILE));
    List<Service> services = new ArrayList<Service>();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        services.add(Service.fromJSONString(store.readJSON(path + "/" + file.getName()).toString()));
      }
    }
    return services.toArray(new Service[0]);
  }

  /**
   * The services whose configuration names the cluster ({@code "clusterName"}, matched without
   * regard to case), by folder name ("" for the root), the folders in the order of
   * {@link #getAllFolders()}; a folder without such services is left out.
   *
   * @throws AdminException when a file cannot be read
   */
  public Map<String, Service[]> getAllServicesForCluster(String clusterName) throws AdminException {
    Map<String, Service[]> services = new LinkedHashMap<String, Service[]>();
    for (Folder folder : getAllFolders()) {
      List<Service> inCluster = new ArrayList<Service>();
      for (Service service : getAllServices(folder.getName())) {
        if (service.toJSON(false).optString(CLUSTER_NAME, "").equalsIgnoreCase(clusterName)) {
          inCluster.add(service);
        }
      }
      if (!inCluster.isEmpty()) {
        services.put(folder.getName(), inCluster.toArray(new Service[0]));
      }
    }
    return services;
  }

  /**
   * The services of a folder as a federated server lists them. The portal that would share them is a
   * separate server, so the site lists them all, as {@link #getAllServices} does.
   *
   * @param privilege the caller's privilege
   * @param portalUser unused: every caller passes null
   */
  public Service[] getAllServicesInFederatedMode(String folderName, Privilege privilege, Object portalUser)
      throws AdminException {
    return getAllServices(folderName);
  }

  /** A service, or null when there is none. */
  public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
    String path = servicePath(folderName, serviceName, serviceType);
    return path == null ? null : Service.fromJSONString(store.readJSON(path).toString());
  }

  /** A service as a federated server gives it: as {@link #getService} does (see above). */
  public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType,
      Privilege privilege, Object portalUser) throws AdminException {
    return getService(folderName, serviceName, serviceType);
  }

  /**
   * Creates a service in a folder, in the state its configuration names; {@link #startServices}
   * then checks that the engine runs it.
   *
   * @param forceStart unused: a service is written in the state it names
   * @throws AdminException when the folder does not exist, the name is not a plain file name, the
   *         configured state is neither STARTED nor STOPPED, or the service exists already
   */
  public void createService(String folderName, Service service, boolean forceStart) throws AdminException {
    String folder = requireFolder(folderName);
    checkService(service);
    if (servicePath(folderName, service.getName(), service.getType()) != null) {
      throw error("The service '" + fqName(folderName, service.getName(), service.getType()) + "' exists already.",
          HttpServletResponse.SC_BAD_REQUEST);
    }
    store.writeJSON(folder + "/" + service.getName() + "." + service.getType() + JSON, service.toJSON(false));
  }

  /**
   * Replaces a service's configuration; the name and type stay.
   *
   * @throws AdminException when there is no such service or the configured state is neither STARTED
   *         nor STOPPED
   */
  public void editService(String folderName, Service service) throws AdminException {
    String path = requireService(folderName, service.getName(), service.getType());
    checkService(service);
    JSONObject json = service.toJSON(false);
    Service old = Service.fromJSONString(store.readJSON(path).toString());
    json.put("serviceName", old.getName());
    json.put("type", old.getType());
    store.writeJSON(path, json);
    SoapConfigManager.clearSoapCache();
  }

  /**
   * Edits a service as an async job ({@link com.esri.arcgis.discovery.admin.system.AsyncJobsManager}),
   * as {@link #editService} does, and starts it when its configuration says STARTED; the job's result
   * is then how it started, by fully qualified name ({@link #startServices}).
   *
   * @return the id of the job
   * @throws AdminException when there is no such service or its configured state is neither STARTED
   *         nor STOPPED
   */
  public String editServiceAsync(String folderName, Service service) throws AdminException {
    requireService(folderName, service.getName(), service.getType());
    checkService(service);
    return SiteManager.getInstance().getAsyncJobsManager().submit("editService", () -> {
      editService(folderName, service);
      return service.getConfiguredState() == State.STARTED
          ? startServices(List.of(service.toFQServiceName(folderName))) : null;
    });
  }

  /**
   * Renames a service; its item information, data sources and permissions go with it.
   *
   * @return how the service started under its new name, or null when it is stopped
   * @throws AdminException when there is no such service, or one of the new name exists already
   */
  public ServiceStartupResult renameService(String folderName, String serviceName, String serviceType,
      String newName) throws AdminException {
    String path = requireService(folderName, serviceName, serviceType);
    ConfigStore.checkFileName("service", newName);
    Service old = Service.fromJSONString(store.readJSON(path).toString());
    if (!newName.equalsIgnoreCase(old.getName()) && servicePath(folderName, newName, old.getType()) != null) {
      throw error("The service '" + fqName(folderName, newName, old.getType()) + "' exists already.",
          HttpServletResponse.SC_BAD_REQUEST);
    }
    String folder = requireFolder(folderName);
    JSONObject json = old.toJSON(false);
    json.put("serviceName", newName);
    store.delete(path);
    store.writeJSON(folder + "/" + newName + "." + old.getType() + JSON, json);
    move(itemInfoDir(folderName, old.getName(), old.getType()), itemInfoDir(folderName, newName, old.getType()));
    move(dataSourcesPath(folderName, old.getName()), dataSourcesPath(folderName, newName));
    new PermissionManager(store).movePermissions(new Resource(folderName, old.getName(), old.getType()),
        new Resource(folderName, newName, old.getType()));
    SoapConfigManager.clearSoapCache();
    return old.getConfiguredState() == State.STARTED ? checkStarted(folderName, newName, old.getType()) : null;
  }

  /**
   * Deletes services with their item information, data sources and permissions.
   *
   * @throws AdminException when one of them does not exist (those before it are deleted)
   */
  public void deleteServices(List<FQServiceName> services) throws AdminException {
    for (FQServiceName name : services) {
      String path = requireService(name.getFolder(), name.getName(), name.getType());
      Service service = Service.fromJSONString(store.readJSON(path).toString());
      store.delete(path);
      store.delete(itemInfoDir(name.getFolder(), service.getName(), service.getType()));
      store.delete(dataSourcesPath(name.getFolder(), service.getName()));
      new PermissionManager(store).deletePermissions(new Resource(name.getFolder(), service.getName(), service.getType()));
    }
    SoapConfigManager.clearSoapCache();
  }

  /**
   * Configures services STARTED, then asks the engine for each.
   *
   * @return by fully qualified name, how each started: STARTED when the engine serves it, else
   *         FAILED with the engine's message
   * @throws AdminException when one of them does not exist (those before it are started)
   */
  public Map<String, ServiceStartupResult> startServices(List<FQServiceName> services) throws AdminException {
    Map<String, ServiceStartupResult> results = new LinkedHashMap<String, ServiceStartupResult>();
    for (FQServiceName name : services) {
      Service service = setConfiguredState(name, State.STARTED);
      results.put(fqName(name.getFolder(), service.getName(), service.getType()),
          checkStarted(name.getFolder(), service.getName(), service.getType()));
    }
    return results;
  }

  /**
   * Configures services STOPPED; the engine then no longer serves them.
   *
   * @throws AdminException when one of them does not exist (those before it are stopped)
   */
  public void stopServices(List<FQServiceName> services) throws AdminException {
    for (FQServiceName name : services) {
      setConfiguredState(name, State.STOPPED);
    }
  }

  /**
   * This machine's part of starting services: the services web app here serves them, as
   * {@link #startServices} makes it (the engine serves what is configured STARTED), its copies of
   * them dropped.
   *
   * @param waitForStart whether to fail when the engine here does not serve one of them
   * @throws AdminException when one of them does not exist, or, waiting, the engine does not serve
   *         it (with the engine's message)
   */
  public void deployServicesLocal(List<FQServiceName> services, boolean waitForStart) throws AdminException {
    Map<String, ServiceStartupResult> results = startServices(services);
    SoapConfigManager.clearSoapCache();
    for (Map.Entry<String, ServiceStartupResult> result : results.entrySet()) {
      if (waitForStart && result.getValue().getState(null) != ServiceStartupState.STARTED) {
        throw new AdminException(result.getKey() + ": " + result.getValue().toJSON().optString("message"));
      }
    }
  }

  /**
   * This machine's part of stopping services: the services web app here no longer serves them
   * ({@link #stopServices}), its copies of them dropped.
   *
   * @throws AdminException when one of them does not exist
   */
  public void undeployServicesLocal(List<FQServiceName> services) throws AdminException {
    stopServices(services);
    SoapConfigManager.clearSoapCache();
  }

  /**
   * The configured state of a service and its real-time state, the engine's.
   *
   * @throws AdminException when there is no such service
   */
  public Status getServiceStatus(String folderName, String serviceName, String serviceType) throws AdminException {
    String path = requireService(folderName, serviceName, serviceType);
    Service service = Service.fromJSONString(store.readJSON(path).toString());
    State realTime = lookUp(folderName, service.getName(), service.getType()) == null ? State.STARTED : State.STOPPED;
    return new Status(service.getConfiguredState(), realTime);
  }

  /**
   * A service's request statistics on this machine, from the STAT entries the services web app
   * wrote; none when it has none yet.
   *
   * @throws AdminException when there is no such service or the statistics cannot be read
   */
  public ServiceStatInfo[] getServiceStats(String folderName, String serviceName, String serviceType)
      throws AdminException {
    Service service = Service.fromJSONString(store.readJSON(requireService(folderName, serviceName, serviceType)).toString());
    List<Path> files = Logger.statsFiles("/" + fqName(folderName, service.getName(), service.getType()));
    if (files.isEmpty()) {
      return new ServiceStatInfo[0];
    }
    ServiceStatInfo stats = new ServiceStatInfo(folderName, service.getName(), service.getType());
    stats.setMachineName(SiteManager.localMachineName());
    for (Path file : files) {
      try {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
          // <date> STAT <code> <message>[ <seconds>]
          String[] parts = line.trim().split(" ");
          if (parts.length < 3) {
            continue;
          }
          int code = Integer.parseInt(parts[2]);
          if (code == StatLogCode.REQUEST_RECEIVED.value()) {
            stats.addReceived();
          } else if (code == StatLogCode.RESPONSE_TIME.value()) {
            stats.addResponseTime(Double.parseDouble(parts[parts.length - 1]));
          } else if (code == StatLogCode.FAILED.value()) {
            stats.addFailed();
          } else if (code == StatLogCode.WAIT_TIMEDOUT.value()) {
            stats.addTimedOut();
          } else if (code == StatLogCode.WAIT_TIME.value()) {
            stats.addWaitTime(Double.parseDouble(parts[parts.length - 1]));
          }
        }
      } catch (IOException | RuntimeException e) {
        throw error("Cannot read the statistics " + file + ": " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    return new ServiceStatInfo[] {stats};
  }

  /**
   * The services report: for each service named (all of the folder's when none is named), its name
   * with the keys of its status and statistics that the parameters name (all when none is named).
   *
   * @throws AdminException when a named service does not exist
   */
  public ServiceSummary[] generateServicesSummary(String folderName, FQServiceName[] services, String[] parameters)
      throws AdminException {
    List<FQServiceName> names = new ArrayList<FQServiceName>(Arrays.asList(services));
    if (names.isEmpty()) {
      for (Service service : getAllServices(folderName)) {
        names.add(service.toFQServiceName(folderName));
      }
    }
    List<ServiceSummary> summaries = new ArrayList<ServiceSummary>();
    for (FQServiceName name : names) {
      JSONObject all = Status.toJSON(getServiceStatus(name.getFolder(), name.getName(), name.getType()));
      ServiceStatInfo total = new ServiceStatInfo(name.getFolder(), name.getName(), name.getType());
      for (ServiceStatInfo stats : getServiceStats(name.getFolder(), name.getName(), name.getType())) {
        total.add(stats);
      }
      JSONObject stats = ServiceStatInfo.toJSON(total);
      for (String key : stats.keySet()) {
        all.put(key, stats.get(key));
      }
      JSONObject summary = FQServiceName.toJSON(name);
      for (String key : all.keySet()) {
        if (parameters.length == 0 || Arrays.asList(parameters).contains(key)) {
          summary.put(key, all.get(key));
        }
      }
      summaries.add(new ServiceSummary(summary));
    }
    return summaries.toArray(new ServiceSummary[0]);
  }

  /**
   * Marks the site federated.
   *
   * @throws AdminException when the site's security is not federated with a portal
   */
  public void federate() throws AdminException {
    if (!SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
      throw error("The site is not federated with a portal.", HttpServletResponse.SC_BAD_REQUEST);
    }
    writeFederated(true);
  }

  /** Marks the site no longer federated. */
  public void unfederate() throws AdminException {
    writeFederated(false);
  }

  private void writeFederated(boolean federated) throws AdminException {
    JSONObject json = new JSONObject();
    json.put("federated", federated);
    store.writeJSON(FEDERATION_FILE, json);
  }

  /**
   * Would update the portal items of a service on a federated site. The portal is a separate
   * server, so nothing is sent to it here.
   */
  public void refreshServiceItemsInPortal(String folderName, Service service) {
  }

  /** A service's item information, or null when it has none. */
  public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType)
      throws AdminException {
    requireService(folderName, serviceName, serviceType);
    JSONObject json = store.readJSON(itemInfoDir(folderName, serviceName, serviceType) + "/" + ITEM_INFO_FILE);
    return json == null ? null : new ServiceItemInfo(json.toString());
  }

  /**
   * Writes a service's item information, and its thumbnail when it has one.
   *
   * @throws AdminException when there is no such service or a file cannot be written
   */
  public void updateServiceItemInfo(String folderName, String serviceName, String serviceType,
      ServiceItemInfo itemInfo) throws AdminException {
    requireService(folderName, serviceName, serviceType);
    String dir = itemInfoDir(folderName, serviceName, serviceType);
    store.writeJSON(dir + "/" + ITEM_INFO_FILE, itemInfo.toJSON());
    if (itemInfo.getThumbnailData() != null) {
      write(store.getFile(dir + "/" + THUMBNAIL), itemInfo.getThumbnailData());
    }
  }

  /** Deletes a service's item information with its files. */
  public void deleteServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
    requireService(folderName, serviceName, serviceType);
    store.delete(itemInfoDir(folderName, serviceName, serviceType));
  }

  /**
   * Stores a file of a service's item information as {@code <partFolder>/<fileName>}.
   *
   * @throws AdminException when there is no such service, the path leaves the service's item
   *         information, or the file cannot be written
   */
  public void uploadServiceItem(String folderName, String serviceName, String serviceType, String partFolder,
      String fileName, InputStream in) throws AdminException {
    requireService(folderName, serviceName, serviceType);
    File file = itemFile(folderName, serviceName, serviceType, partFolder + "/" + fileName);
    try {
      file.getParentFile().mkdirs();
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw error("Cannot write " + file + ": " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * A file of a service's item information by its path there, or null when there is no such file.
   *
   * @throws AdminException when there is no such service or the path leaves its item information
   */
  public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName,
      String serviceType, String path) throws AdminException {
    requireService(folderName, serviceName, serviceType);
    File file = itemFile(folderName, serviceName, serviceType, path);
    return file.isFile() ? new ServiceItemInfo.UploadContent(file) : null;
  }

  /** The data sources of a search service, or null when it has none or there is no such service. */
  public DataSources getSearchServiceDataSources(String folderName, String serviceName) throws AdminException {
    if (servicePath(folderName, serviceName, SEARCH_SERVER) == null) {
      return null;
    }
    JSONObject json = store.readJSON(dataSourcesPath(folderName, serviceName));
    return json == null ? null : DataSources.fromJSON(json.toString());
  }

  /**
   * Registers the data sources of a search service, over those it had.
   *
   * @throws AdminException when the service is not a search service or does not exist
   */
  public void registerSearchServiceDataSources(String folderName, String serviceName, String serviceType,
      DataSources dataSources) throws AdminException {
    checkSearchService(serviceType);
    Service service = Service.fromJSONString(store.readJSON(requireService(folderName, serviceName, serviceType)).toString());
    store.writeJSON(dataSourcesPath(folderName, service.getName()), DataSources.toJSON(dataSources));
  }

  /**
   * What the index of a search service holds: the files of {@code <index directory>/[<folder>/]<name>},
   * where the services web app searches.
   *
   * @throws AdminException when the service is not a search service or does not exist, or the site
   *         has no index directory
   */
  public IndexingStatus getSearchServiceIndexingStatus(String folderName, String serviceName, String serviceType)
      throws AdminException {
    checkSearchService(serviceType);
    Service service = Service.fromJSONString(store.readJSON(requireService(folderName, serviceName, serviceType)).toString());
    ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
    if (dirs.length == 0) {
      throw error("The site has no index directory.", HttpServletResponse.SC_BAD_REQUEST);
    }
    File serviceDir = new File(dirs[0].getDirectoryPath(), folderPrefix(folderName) + service.getName());
    File[] items = new File(serviceDir, "Index" + File.separator + "Index").listFiles(File::isFile);
    File[] thumbnails = new File(serviceDir, "Index" + File.separator + "Thumbnails").listFiles(File::isFile);
    long lastModified = 0;
    for (File item : items == null ? new File[0] : items) {
      lastModified = Math.max(lastModified, item.lastModified());
    }
    return new IndexingStatus(serviceDir.getPath(), items == null ? 0 : items.length,
        thumbnails == null ? 0 : thumbnails.length, lastModified);
  }

  private Folder readFolder(String name, String path) throws AdminException {
    Folder folder = new Folder(name);
    JSONObject json = store.readJSON(path + "/" + FOLDER_FILE);
    if (json != null) {
      folder.setDescription(json.optString("description", null));
      folder.setWebEncrypted(json.optBoolean("webEncrypted", false));
    }
    return folder;
  }

  /** The store path of a folder, or null when there is none. */
  private String folderPath(String folderName) {
    if (isRoot(folderName)) {
      return SERVICES;
    }
    String path = store.find(SERVICES, folderName);
    return path != null && store.getFile(path).isDirectory() ? path : null;
  }

  private String folderPathOrAsGiven(String folderName) {
    String path = folderPath(folderName);
    return path == null ? SERVICES + "/" + folderName : path;
  }

  private String requireFolder(String folderName) throws AdminException {
    String path = folderPath(folderName);
    if (path == null) {
      throw error("The folder '" + folderName + "' does not exist.", HttpServletResponse.SC_NOT_FOUND);
    }
    return path;
  }

  /** The store path of a service, or null when there is none. */
  private String servicePath(String folderName, String serviceName, String serviceType) {
    String folder = folderPath(folderName);
    if (folder == null || serviceName == null || serviceType == null) {
      return null;
    }
    String path = store.find(folder, serviceName + "." + serviceType + JSON);
    return path != null && store.getFile(path).isFile() ? path : null;
  }

  private String requireService(String folderName, String serviceName, String serviceType) throws AdminException {
    String path = servicePath(folderName, serviceName, serviceType);
    if (path == null) {
      throw error("The service '" + fqName(folderName, serviceName, serviceType) + "' does not exist.",
          HttpServletResponse.SC_NOT_FOUND);
    }
    return path;
  }

  private static void checkService(Service service) throws AdminException {
    ConfigStore.checkFileName("service", service.getName());
    ConfigStore.checkFileName("service type", service.getType());
    if (service.getConfiguredState() == null) {
      throw error("The configured state of a service must be STARTED or STOPPED.", HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  private static void checkSearchService(String serviceType) throws AdminException {
    if (!SEARCH_SERVER.equalsIgnoreCase(serviceType)) {
      throw error("Data sources and indexing belong to search services only.", HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  private Service setConfiguredState(FQServiceName name, State state) throws AdminException {
    String path = requireService(name.getFolder(), name.getName(), name.getType());
    JSONObject json = store.readJSON(path);
    json.put(CONFIGURED_STATE, state.name());
    store.writeJSON(path, json);
    return Service.fromJSONString(json.toString());
  }

  private ServiceStartupResult checkStarted(String folderName, String serviceName, String serviceType) {
    String failure = lookUp(folderName, serviceName, serviceType);
    return new ServiceStartupResult(fqName(folderName, serviceName, serviceType),
        failure == null ? ServiceStartupState.STARTED : ServiceStartupState.FAILED, failure);
  }

  /** Looks the service up in the engine afresh: null when it is served, else why it is not. */
  private String lookUp(String folderName, String serviceName, String serviceType) {
    String folder = isRoot(folderName) ? null : new File(folderPathOrAsGiven(folderName)).getName();
    try {
      new ServicesDirectory(new AdminClient().getClusterLookupInfos())
          .lookup(ServiceNameBuilder.getServiceLookupName(folder, serviceName, serviceType), true);
      return null;
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  private String itemInfoDir(String folderName, String serviceName, String serviceType) {
    return ITEM_INFO + "/" + folderPrefix(folderName) + serviceName + "." + serviceType;
  }

  private String dataSourcesPath(String folderName, String serviceName) {
    return DATA_SOURCES + "/" + folderPrefix(folderName) + serviceName + JSON;
  }

  /** The folder's name as the store has it and a '/', or "" for the root folder. */
  private String folderPrefix(String folderName) {
    return isRoot(folderName) ? "" : new File(folderPathOrAsGiven(folderName)).getName() + "/";
  }

  /** A file of a service's item information; refused when its path leads out of it. */
  private File itemFile(String folderName, String serviceName, String serviceType, String path)
      throws AdminException {
    File dir = store.getFile(itemInfoDir(folderName, serviceName, serviceType)).getAbsoluteFile();
    File file = new File(dir, path.replace('/', File.separatorChar)).toPath().normalize().toFile();
    if (!file.toPath().startsWith(dir.toPath()) || file.equals(dir)) {
      throw error("The path '" + path + "' is outside the service's item information.", HttpServletResponse.SC_BAD_REQUEST);
    }
    return file;
  }

  private void move(String from, String to) throws AdminException {
    File source = store.getFile(from);
    if (!source.exists()) {
      return;
    }
    try {
      Files.createDirectories(store.getFile(to).getParentFile().toPath());
      Files.move(source.toPath(), store.getFile(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw error("Cannot move " + source + ": " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  private static void write(File file, byte[] bytes) throws AdminException {
    try {
      Files.createDirectories(file.getParentFile().toPath());
      Files.write(file.toPath(), bytes);
    } catch (IOException e) {
      throw error("Cannot write " + file + ": " + e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  private static String fqName(String folderName, String serviceName, String serviceType) {
    return ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
  }

  private static boolean isRoot(String folderName) {
    return ServiceNameBuilder.isRootFolder(folderName);
  }

  /** A failure to answer with the given HTTP status. */
  static AdminException error(String message, int httpCode) {
    AdminException e = new AdminException(message);
    e.setHttpErrorCode(httpCode);
    return e;
  }
}
