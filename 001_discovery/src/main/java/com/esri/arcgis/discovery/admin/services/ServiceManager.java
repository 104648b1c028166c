package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folders and services of the site, read fresh from {@code services/} of the config store: a
 * folder is a sub-folder there with an optional {@code folder.json}
 * ({@code {"folderName","description","webEncrypted"}}), a service is a
 * {@code <name>.<type>.json} in its folder (see {@link Service}). The root folder is "/".
 */
public class ServiceManager {
  private static final String SERVICES = "services";
  private static final String FOLDER_FILE = "folder.json";
  private static final String ROOT = "/";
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

  /**
   * The services of a folder (null, "" or "/" for the root), in the order of their file names; none
   * when there is no such folder.
   *
   * @throws AdminException when a service file cannot be read
   */
  public Service[] getAllServices(String folderName) throws AdminException {
    List<Service> services = new ArrayList<Service>();
    for (JSONObject json : readServices(folderName)) {
      services.add(Service.fromJSONString(json.toString()));
    }
    return services.toArray(new Service[0]);
  }

  /**
   * The services whose configuration names the cluster ({@code "clusterName"}, matched without
   * regard to case), by folder name ("/" for the root), the folders in the order of
   * {@link #getAllFolders()}; a folder without such services is left out.
   *
   * @throws AdminException when a file cannot be read
   */
  public Map<String, Service[]> getAllServicesForCluster(String clusterName) throws AdminException {
    Map<String, Service[]> services = new LinkedHashMap<String, Service[]>();
    for (Folder folder : getAllFolders()) {
      List<Service> inCluster = new ArrayList<Service>();
      for (JSONObject json : readServices(folder.getName())) {
        if (json.optString(CLUSTER_NAME, "").equalsIgnoreCase(clusterName)) {
          inCluster.add(Service.fromJSONString(json.toString()));
        }
      }
      if (!inCluster.isEmpty()) {
        services.put(folder.getName(), inCluster.toArray(new Service[0]));
      }
    }
    return services;
  }

  /** The configurations of a folder's services, in the order of their file names. */
  private List<JSONObject> readServices(String folderName) throws AdminException {
    String path = isRoot(folderName) ? SERVICES : SERVICES + "/" + folderName;
    File[] files = store.getFile(path).listFiles((dir, name) -> name.endsWith(".json") && !name.equals(FOLDER_FILE));
    List<JSONObject> services = new ArrayList<JSONObject>();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        services.add(store.readJSON(path + "/" + file.getName()));
      }
    }
    return services;
  }

  /**
   * The services of a folder that a user of the privilege sees on a server federated with a portal,
   * where the portal shares them: all of them here.
   *
   * @param portalUser unused
   */
  public Service[] getAllServicesInFederatedMode(String folderName, Privilege privilege, Object portalUser)
      throws AdminException {
    return getAllServices(folderName);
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

  private static boolean isRoot(String folderName) {
    return folderName == null || folderName.isEmpty() || folderName.equals(ROOT);
  }
}
