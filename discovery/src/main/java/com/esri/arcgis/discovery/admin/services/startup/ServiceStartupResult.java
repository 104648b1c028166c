package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How the start of one service went, with the engine's message when it did not start:
 * {@code {"serviceName":"Maps/Roads.MapServer","state":"FAILED","message":..}}.
 */
public class ServiceStartupResult {
  private final String serviceName;
  private final ServiceStartupState state;
  private final String message;

  /** @param serviceName the service's fully qualified name */
  public ServiceStartupResult(String serviceName, ServiceStartupState state, String message) {
    this.serviceName = serviceName;
    this.state = state;
    this.message = message;
  }

  /** @param machineName unused: the service runs on this machine only (every caller passes null) */
  public ServiceStartupState getState(Object machineName) {
    return state;
  }

  /**
   * Builds a new object on each call. The message is put as given, even for a service that
   * started.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("serviceName", serviceName);
    json.put("state", state);
    json.put("message", message);
    return json;
  }
}
