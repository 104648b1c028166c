package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The configured state of a thing and its real-time state:
 * {@code {"configuredState":"STARTED","realTimeState":"STOPPED"}}.
 */
public class Status {
  private final State configuredState;
  private final State realTimeState;

  public Status(State configuredState, State realTimeState) {
    this.configuredState = configuredState;
    this.realTimeState = realTimeState;
  }

  public static JSONObject toJSON(Status status) {
    JSONObject json = new JSONObject();
    json.put("configuredState", status.configuredState);
    json.put("realTimeState", status.realTimeState);
    return json;
  }
}
