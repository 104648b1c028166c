package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Whether a platform service is meant to run (its configured state) and whether it runs (its
 * real-time state): STARTED or STOPPED.
 */
public class PlatformServiceStatus {
  private static final String CONFIGURED_STATE = "configuredState";
  private static final String REAL_TIME_STATE = "realTimeState";

  private final String configuredState;
  private final String realTimeState;

  /**
   * Both states are taken as given; PlatformServicesManager passes the same value for both.
   */
  public PlatformServiceStatus(String configuredState, String realTimeState) {
    this.configuredState = configuredState;
    this.realTimeState = realTimeState;
  }

  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    object.put(CONFIGURED_STATE, configuredState);
    object.put(REAL_TIME_STATE, realTimeState);
    return object;
  }
}
