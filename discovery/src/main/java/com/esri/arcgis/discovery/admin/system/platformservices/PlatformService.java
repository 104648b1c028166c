package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A platform service of the site, in the config store as
 * {@code system/platformservices/<id>.json}: {@code {"id":..,"serviceType":..,"provider":..,
 * "configuredState":"STARTED"}} (a service without a state is STOPPED).
 */
public class PlatformService {
  static final String CONFIGURED_STATE = "configuredState";

  private final JSONObject json;

  PlatformService(JSONObject json) {
    this.json = json;
  }

  /** The state the service is meant to be in: STARTED or STOPPED. */
  public String getConfiguredState() {
    // A file without a state reads as STOPPED.
    return json.optString(CONFIGURED_STATE, PlatformServicesManager.STOPPED);
  }

  public JSONObject toJSON() {
    // Copied through its text so that the held object stays unchanged. The state is written
    // explicitly, so a file without one comes out STOPPED.
    JSONObject object = new JSONObject(json.toString());
    object.put(CONFIGURED_STATE, getConfiguredState());
    return object;
  }
}
