package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The clusters of the site, the files {@code clusters/<name>.json} of the config store (see
 * {@link Cluster}).
 */
public class ClusterManager {
  private final ConfigStore store;

  public ClusterManager(ConfigStore store) {
    this.store = store;
  }

  /** The clusters in the order of their file names. */
  public Cluster[] getAllClusters() throws AdminException {
    List<Cluster> clusters = new ArrayList<Cluster>();
    for (JSONObject json : store.readAllJSON(Cluster.CLUSTERS)) {
      clusters.add(Cluster.fromJSONString(json.toString()));
    }
    return clusters.toArray(new Cluster[0]);
  }
}
