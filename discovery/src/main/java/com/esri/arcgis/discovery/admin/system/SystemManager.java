package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The system part of a site, read fresh from the config store: {@code system/properties.json},
 * the server directories in {@code system/directories/}, the web adaptors in
 * {@code system/webadaptors/} with what they share ({@link WebAdaptorConfig}), the deployment
 * mode ({@link DeploymentConfig}) and the events in {@code system/events/}. Registering and
 * unregistering a directory or a web adaptor, and changing the deployment mode, are recorded as
 * events.
 */
public class SystemManager {
  private static final String PROPERTIES_FILE = "system/properties.json";
  private static final String WEB_ADAPTORS = "system/webadaptors";
  private static final String DEPLOYMENT_FILE = "system/deployment.json";
  private static final String EVENTS = "system/events";
  private static final String EVENT_AUTHOR = "admin";
  /** The directories that the site keeps for itself: they may not be unregistered. */
  private static final ServerDirectoryType[] KEPT_TYPES = {
    ServerDirectoryType.JOBREGISTRY, ServerDirectoryType.INPUT, ServerDirectoryType.UPLOADS, ServerDirectoryType.KML };

  private final ConfigStore store;

  public SystemManager(ConfigStore store) {
    this.store = store;
  }

  public ConfigStore getConfigStore() {
    return store;
  }

  /**
   * The system properties; empty when the site has none.
   *
   * @throws AdminException when the file cannot be read
   */
  public SystemProperties getProperties() throws AdminException {
    JSONObject properties = store.readJSON(PROPERTIES_FILE);
    // An absent file gives "{}", so callers never get null.
    return new SystemProperties(properties == null ? "{}" : properties.toString());
  }

  /** Replaces the system properties. */
  public void setProperties(SystemProperties properties) throws AdminException {
    store.writeJSON(PROPERTIES_FILE, properties);
  }

  /**
   * The registered directories of one type, in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
    return store.getAllServerDirs(type);
  }

  /** The registered directories of every type, in the order of their file names. */
  public ServerDirectory[] getAllDirectories() throws AdminException {
    return store.getAllServerDirs(null);
  }

  /**
   * Registers directories: makes each one's folder when it is missing and writes
   * {@code system/directories/<name>.json}, over a directory of the same name unless that one is
   * of a type the site keeps ({@link #unregisterDirectory}) and the new one of another type.
   *
   * @throws AdminException for a directory without a name or path, a name that is not a plain file
   *         name, one that would replace a kept directory with another type, or a folder that cannot
   *         be made or a file that cannot be written
   */
  public void registerDirectories(ServerDirectory[] directories) throws AdminException {
    // Each directory is written before the next one is checked, so an exception leaves the earlier
    // ones in the array registered.
    for (ServerDirectory directory : directories) {
      String name = directory.getName();
      // directoryPath checks the name before it looks for the file, so a name that is not a plain
      // file name throws before anything is read.
      String existing = directoryPath(name);
      // Null when the name is new, so the kept-type check below passes for it.
      ServerDirectoryType type = existing == null ? null
          : ServerDirectory.fromJSONString(store.readJSON(existing).toString()).getDirectoryType();
      // Replacing a kept directory with one of the same type passes; only a change of type is
      // refused. This is why editDirectory still works on kept directories.
      for (ServerDirectoryType kept : KEPT_TYPES) {
        if (type == kept && directory.getDirectoryType() != kept) {
          throw new AdminException("The server directory " + name + " of type " + type
              + " cannot be replaced by one of another type.");
        }
      }
      if (directory.getDirectoryPath() == null || directory.getDirectoryPath().isEmpty()) {
        throw new AdminException("The server directory " + name + " has no path.");
      }
      File folder = new File(directory.getDirectoryPath());
      // An existing folder is reused, and mkdirs makes missing parents too. A path naming an
      // existing file fails here: it is not a directory, and mkdirs returns false.
      if (!folder.isDirectory() && !folder.mkdirs()) {
        throw new AdminException("Cannot make the folder " + folder + " of the server directory " + name + ".");
      }
      // The file is named after the directory, so this overwrites a registration of the same name.
      store.writeJSON(ConfigStore.SERVER_DIRECTORIES + "/" + name + ".json", ServerDirectory.toJSON(directory));
    }
  }

  /** Registers a directory as {@link #registerDirectories} does. */
  public void registerDirectory(ServerDirectory directory) throws AdminException {
    registerDirectories(new ServerDirectory[] { directory });
    // The event is recorded only after registration succeeds. registerDirectories records none
    // itself, so editDirectory and batch registration leave no event.
    recordEvent("Server directory registered", directory.getName() + " at " + directory.getDirectoryPath());
  }

  /**
   * Replaces a registered directory with the one of the same name.
   *
   * @throws AdminException when there is no directory of that name, or as {@link #registerDirectories}
   */
  public void editDirectory(ServerDirectory directory) throws AdminException {
    // Without this check, editing an unknown name would register a new directory.
    if (directoryPath(directory.getName()) == null) {
      throw new AdminException("There is no server directory " + directory.getName() + ".");
    }
    registerDirectories(new ServerDirectory[] { directory });
  }

  /**
   * Unregisters a directory; its folder stays.
   *
   * @throws AdminException when there is no such directory, or it is one the site keeps for itself
   *         (JOBREGISTRY, INPUT, UPLOADS or KML)
   */
  public void unregisterDirectory(String name) throws AdminException {
    String path = directoryPath(name);
    if (path == null) {
      throw new AdminException("There is no server directory " + name + ".");
    }
    ServerDirectoryType type = ServerDirectory.fromJSONString(store.readJSON(path).toString()).getDirectoryType();
    for (ServerDirectoryType kept : KEPT_TYPES) {
      if (type == kept) {
        throw new AdminException("A server directory of type " + type + " cannot be unregistered.");
      }
    }
    // Only the config file is deleted; the folder and its files stay.
    store.delete(path);
    recordEvent("Server directory unregistered", name);
  }

  private String directoryPath(String name) throws AdminException {
    ConfigStore.checkFileName("server directory", name);
    return store.find(ConfigStore.SERVER_DIRECTORIES, name + ".json");
  }

  /**
   * Checks, on this machine, the path that another machine of the site registers a server
   * directory at: it must be a folder here.
   *
   * @param deploymentId the hash of the site key, which names the site in a shared folder; the
   *        check does not need it
   * @throws AdminException when the path is not an existing folder on this machine
   */
  public static void validateServerDirectoryPath(String deploymentId, String path) throws AdminException {
    // False both for a missing path and for a path that names a file.
    if (!new File(path).isDirectory()) {
      throw new AdminException("The server directory path " + path + " is not a folder on this machine.");
    }
  }

  /**
   * The registered web adaptors, in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public WebAdaptor[] getAllWebAdaptors() throws AdminException {
    List<WebAdaptor> webAdaptors = new ArrayList<WebAdaptor>();
    for (JSONObject json : store.readAllJSON(WEB_ADAPTORS)) {
      webAdaptors.add(WebAdaptor.fromJSONString(json.toString()));
    }
    return webAdaptors.toArray(new WebAdaptor[0]);
  }

  /**
   * The web adaptor of a URL (without regard to case or a trailing '/') or of an id; null when
   * there is none.
   *
   * @throws AdminException when a file cannot be read
   */
  public WebAdaptor getWebAdaptor(String urlOrId) throws AdminException {
    if (urlOrId == null) {
      return null;
    }
    String wanted = trimSlash(urlOrId);
    for (WebAdaptor webAdaptor : getAllWebAdaptors()) {
      // An adaptor without a URL can still match by its id.
      if ((webAdaptor.getURL() != null && trimSlash(webAdaptor.getURL()).equalsIgnoreCase(wanted))
          || urlOrId.equalsIgnoreCase(webAdaptor.getId())) {
        return webAdaptor;
      }
    }
    return null;
  }

  /**
   * Registers a web adaptor as {@code system/webadaptors/<id>.json}; one without an id gets a new
   * one.
   *
   * @return what the web adaptors share, with the site's shared key
   * @throws AdminException when the file cannot be written
   */
  public WebAdaptorConfig registerWebAdaptor(WebAdaptor webAdaptor) throws AdminException {
    // An empty id counts as none. setId changes the caller's object, so the caller sees the
    // generated id.
    if (webAdaptor.getId() == null || webAdaptor.getId().isEmpty()) {
      webAdaptor.setId(UUID.randomUUID().toString());
    }
    // Checked after generation so that a caller-supplied id is checked too.
    ConfigStore.checkFileName("web adaptor", webAdaptor.getId());
    // The same id overwrites the earlier registration.
    store.writeJSON(WEB_ADAPTORS + "/" + webAdaptor.getId() + ".json", webAdaptor.toJSON());
    recordEvent("Web adaptor registered", webAdaptor.getURL());
    // Read after the write, so the returned config is what the store now holds.
    return getWebAdaptorConfig();
  }

  /** @throws AdminException when there is no web adaptor of that id */
  public void unregisterWebAdaptor(String id) throws AdminException {
    ConfigStore.checkFileName("web adaptor", id);
    String path = store.find(WEB_ADAPTORS, id + ".json");
    if (path == null) {
      throw new AdminException("There is no web adaptor " + id + ".");
    }
    store.delete(path);
    recordEvent("Web adaptor unregistered", id);
  }

  /** What the web adaptors share; without a shared key when the site has none. */
  public WebAdaptorConfig getWebAdaptorConfig() throws AdminException {
    return store.getWebAdaptorConfig();
  }

  public void updateWebAdaptorConfig(WebAdaptorConfig config) throws AdminException {
    // Unlike the deployment mode, this change records no event.
    store.writeJSON(ConfigStore.WEB_ADAPTOR_CONFIG_FILE, config.toJSON());
  }

  /** The deployment mode; not single-cluster when the site has none set. */
  public DeploymentConfig getDeploymentConfig() throws AdminException {
    JSONObject json = store.readJSON(DEPLOYMENT_FILE);
    // An absent file gives "{}", so defaults come from DeploymentConfig.
    return DeploymentConfig.fromJSONString(json == null ? "{}" : json.toString());
  }

  public void setDeploymentConfig(DeploymentConfig config) throws AdminException {
    store.writeJSON(DEPLOYMENT_FILE, config.toJSON());
    recordEvent("Deployment mode changed", config.toJSON().toString());
  }

  /**
   * The recorded events, oldest first.
   *
   * @throws AdminException when a file cannot be read
   */
  public Event[] getAllEvents() throws AdminException {
    // The order comes from the file names that recordEvent makes.
    List<Event> events = new ArrayList<Event>();
    for (JSONObject json : store.readAllJSON(EVENTS)) {
      events.add(Event.fromJSONString(json.toString()));
    }
    return events.toArray(new Event[0]);
  }

  /** Records an event as {@code system/events/<ms since 1970>-<random>.json}, so the names sort by time. */
  private void recordEvent(String title, String description) throws AdminException {
    Date now = new Date();
    Event event = new Event(title, description, EVENT_AUTHOR, null, now);
    // %015d zero-pads the milliseconds so that name order is time order. For example,
    // 1700000000000 becomes "001700000000000". The random part keeps two events of the same
    // millisecond apart, but those two then sort by the random text, not by when they were
    // written.
    store.writeJSON(EVENTS + "/" + String.format("%015d", now.getTime()) + "-" + UUID.randomUUID() + ".json",
        event.toJSON());
  }

  private static String trimSlash(String url) {
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }
}
