// Stand-in for the service engine: reads the folders and services that the engine's stand-in
// services answer from, in the config store.
package com.esri.arcgis.discovery.stubs.engine;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code services} folder of a config store: one folder per service folder, one file
 * {@code <name>.<Type>.json} per service. Folder and service names are matched ignoring case.
 */
class ConfigStore {
  private static final String JSON = ".json";
  private static final String FOLDER_FILE = "folder.json";

  private final File servicesDir;

  ConfigStore(String root) {
    servicesDir = new File(root, "services");
  }

  /** The file of a service by lookup name ({@code [folder/]name.Type}), or null. */
  File findServiceFile(String lookupName) {
    int slash = lookupName.lastIndexOf('/');
    File dir = slash < 0 ? servicesDir : findFolder(lookupName.substring(0, slash));
    if (dir == null) {
      return null;
    }
    File file = FileUtil.findChild(dir, lookupName.substring(slash + 1) + JSON);
    return file != null && file.isFile() ? file : null;
  }

  /** The lookup name of a service file, with the folder and service names as stored. */
  String getLookupName(File serviceFile) {
    String baseName = serviceFile.getName().substring(0, serviceFile.getName().length() - JSON.length());
    File folder = serviceFile.getParentFile();
    return folder.equals(servicesDir) ? baseName : folder.getName() + "/" + baseName;
  }

  /** The folder of a folder name, the root for null, "" or "/"; null when there is none. */
  File findFolder(String folderName) {
    if (isRoot(folderName)) {
      return servicesDir;
    }
    File dir = FileUtil.findChild(servicesDir, folderName);
    return dir != null && dir.isDirectory() ? dir : null;
  }

  /** The names of the service folders below the root, sorted. */
  List<String> getFolderNames() {
    List<String> names = new ArrayList<String>();
    for (File child : FileUtil.listSorted(servicesDir)) {
      if (child.isDirectory()) {
        names.add(child.getName());
      }
    }
    return names;
  }

  /** The services of a folder as {name, type} pairs from their file names, sorted. */
  List<String[]> getServices(File folder) {
    List<String[]> services = new ArrayList<String[]>();
    for (File child : FileUtil.listSorted(folder)) {
      String fileName = child.getName();
      if (!child.isFile() || !fileName.endsWith(JSON) || fileName.equals(FOLDER_FILE)) {
        continue;
      }
      String baseName = fileName.substring(0, fileName.length() - JSON.length());
      int dot = baseName.lastIndexOf('.');
      if (dot > 0) {
        services.add(new String[] {baseName.substring(0, dot), baseName.substring(dot + 1)});
      }
    }
    return services;
  }

  static boolean isRoot(String folderName) {
    return ServiceNameBuilder.isRootFolder(folderName);
  }

  static JSONObject read(File file) throws IOException {
    return new JSONObject(FileUtil.readFileAsString(file.getPath()));
  }

  /**
   * Whether a service is stopped: its own configured state, that of the cluster its configuration
   * names ({@code clusters/<clusterName>.json}), or that of this machine, the one the engine runs on
   * ({@code machines/<name>.json}), is STOPPED.
   */
  boolean isStopped(JSONObject service) throws IOException {
    if (isStopped(service.optString("configuredState"))) {
      return true;
    }
    File machine = FileUtil.findChild(new File(servicesDir.getParentFile(), "machines"),
        SiteManager.localMachineName() + JSON);
    if (machine != null && machine.isFile() && isStopped(read(machine).optString("configuredState"))) {
      return true;
    }
    File clusters = new File(servicesDir.getParentFile(), "clusters");
    File cluster = FileUtil.findChild(clusters, service.optString("clusterName") + JSON);
    return cluster != null && cluster.isFile() && isStopped(read(cluster).optString("configuredState"));
  }

  private static boolean isStopped(String state) {
    return "STOPPED".equalsIgnoreCase(state);
  }

}
