package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How the site is deployed, {@code system/deployment.json}: {@code {"singleClusterMode":false}}. In
 * single-cluster mode the site's machines stay in one cluster: clusters are neither created nor
 * deleted. A site without the file is not in that mode.
 */
public class DeploymentConfig {
  static final String SINGLE_CLUSTER_MODE = "singleClusterMode";

  private final boolean singleClusterMode;

  DeploymentConfig(JSONObject json) {
    this.singleClusterMode = json != null && json.optBoolean(SINGLE_CLUSTER_MODE, false);
  }

  public boolean optimizedClusterEnabled() {
    return singleClusterMode;
  }
}
