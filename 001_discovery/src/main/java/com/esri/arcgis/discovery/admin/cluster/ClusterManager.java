package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The clusters of the site, in the config store as {@code clusters/<name>.json}; a cluster's
 * {@code "configuredState"} (STARTED or STOPPED) says whether it is meant to run.
 */
public class ClusterManager {
  private static final ClusterManager instance = new ClusterManager();
  private static final String CONFIGURED_STATE = "configuredState";

  public static ClusterManager getInstance() {
    return instance;
  }

  /** The clusters, in the order of their file names. */
  public Cluster[] getAllClusters() throws AdminException {
    return SiteManager.getInstance().getConfigStore().getAllClusters();
  }

  /** @throws AdminException when there is no such cluster */
  public void startCluster(String clusterName) throws AdminException {
    setConfiguredState(clusterName, "STARTED");
  }

  /** @throws AdminException when there is no such cluster */
  public void stopCluster(String clusterName) throws AdminException {
    setConfiguredState(clusterName, "STOPPED");
  }

  private void setConfiguredState(String clusterName, String state) throws AdminException {
    ConfigStore store = SiteManager.getInstance().getConfigStore();
    ConfigStore.checkFileName("cluster", clusterName);
    String path = store.find(Cluster.CLUSTERS, clusterName + ".json");
    if (path == null) {
      throw new AdminException("There is no cluster " + clusterName + ".");
    }
    JSONObject json = store.readJSON(path);
    json.put(CONFIGURED_STATE, state);
    store.writeJSON(path, json);
  }
}
