package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How the site is deployed, in the config store as {@code system/deployment.json}:
 * {@code {"singleClusterMode":false}}. In single-cluster mode (the optimized cluster) the site has
 * one cluster only.
 */
public class DeploymentConfig {
  private static final String SINGLE_CLUSTER_MODE = "singleClusterMode";

  private boolean singleClusterMode;

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static DeploymentConfig fromJSONString(String json) {
    DeploymentConfig config = new DeploymentConfig();
    // A missing key reads as false, a site with more than one cluster.
    config.singleClusterMode = new JSONObject(json).optBoolean(SINGLE_CLUSTER_MODE, false);
    return config;
  }

  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    // Always written, so a saved file states the mode explicitly.
    object.put(SINGLE_CLUSTER_MODE, singleClusterMode);
    return object;
  }

  public boolean optimizedClusterEnabled() {
    return singleClusterMode;
  }

  public void enableOptimizedCluster() {
    singleClusterMode = true;
  }

  public void disableOptimizedCluster() {
    singleClusterMode = false;
  }
}
