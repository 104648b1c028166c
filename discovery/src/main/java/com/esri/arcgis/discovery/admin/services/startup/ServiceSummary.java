package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * One service's line of the services report: its name, then the report's parameters, each a key of
 * the service's status or statistics ({@code configuredState}, {@code realTimeState},
 * {@code requestsReceived}, ...), or all of them when the report names none.
 */
public class ServiceSummary {
  private final JSONObject summary;

  public ServiceSummary(JSONObject summary) {
    this.summary = summary;
  }

  public JSONObject toJSON() {
    // Returns the object itself, not a copy, so changes by the caller show in this summary.
    return summary;
  }
}
