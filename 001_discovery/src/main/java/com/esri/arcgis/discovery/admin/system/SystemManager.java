package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The system part of a site, read fresh from the config store: {@code system/properties.json},
 * the server directories in {@code system/directories/} and the web adaptors in
 * {@code system/webadaptors/}.
 */
public class SystemManager {
  private static final String PROPERTIES_FILE = "system/properties.json";
  private static final String DIRECTORIES = "system/directories";
  private static final String WEB_ADAPTORS = "system/webadaptors";

  private final File systemDir;
  private final ConfigStore store;

  /** @param configStoreDir the root folder of the config store */
  public SystemManager(File configStoreDir) {
    this.systemDir = new File(configStoreDir, "system");
    this.store = new ConfigStore(configStoreDir);
  }

  /**
   * The system properties; empty when the site has none.
   *
   * @throws AdminException when the file cannot be read
   */
  public SystemProperties getProperties() throws AdminException {
    JSONObject properties = store.readJSON(PROPERTIES_FILE);
    return new SystemProperties(properties == null ? "{}" : properties.toString());
  }

  /**
   * The registered directories of one type, in the order of their file names.
   *
   * @throws UncheckedIOException when a file cannot be read
   */
  public ServerDirectory[] getAllDirectories(ServerDirectoryType type) {
    File[] files = new File(systemDir, "directories").listFiles((dir, name) -> name.endsWith(".json"));
    List<ServerDirectory> found = new ArrayList<ServerDirectory>();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        ServerDirectory directory = ServerDirectory.fromJSONString(read(file));
        if (directory.getDirectoryType() == type) {
          found.add(directory);
        }
      }
    }
    return found.toArray(new ServerDirectory[0]);
  }

  /**
   * Registers directories: makes each one's folder when it is missing and writes
   * {@code system/directories/<name>.json}, over a directory of the same name.
   *
   * @throws AdminException for a directory without a name or path, a name that is not a plain file
   *         name, or a folder that cannot be made or a file that cannot be written
   */
  public void registerDirectories(ServerDirectory[] directories) throws AdminException {
    for (ServerDirectory directory : directories) {
      String name = directory.getName();
      ConfigStore.checkFileName("server directory", name);
      if (directory.getDirectoryPath() == null || directory.getDirectoryPath().isEmpty()) {
        throw new AdminException("The server directory " + name + " has no path.");
      }
      File folder = new File(directory.getDirectoryPath());
      if (!folder.isDirectory() && !folder.mkdirs()) {
        throw new AdminException("Cannot make the folder " + folder + " of the server directory " + name + ".");
      }
      store.writeJSON(DIRECTORIES + "/" + name + ".json", ServerDirectory.toJSON(directory));
    }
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
      if ((webAdaptor.getURL() != null && trimSlash(webAdaptor.getURL()).equalsIgnoreCase(wanted))
          || urlOrId.equalsIgnoreCase(webAdaptor.getId())) {
        return webAdaptor;
      }
    }
    return null;
  }

  private static String trimSlash(String url) {
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  private static String read(File file) {
    try {
      return FileUtil.readFileAsString(file.getPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
