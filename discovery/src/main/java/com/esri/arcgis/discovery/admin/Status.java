package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The state a thing is configured to be in and the one it is seen in:
 * {@code {"configuredState":"STARTED","realTimeState":"STOPPED"}}.
 */
public class Status {
  private static final String CONFIGURED_STATE = "configuredState";
  private static final String REAL_TIME_STATE = "realTimeState";

  private final State configuredState;
  private final State realTimeState;

  public Status(State configuredState, State realTimeState) {
    this.configuredState = configuredState;
    this.realTimeState = realTimeState;
  }

  public static JSONObject toJSON(Status status) {
    JSONObject object = new JSONObject();
    // Both states must be set: a null status or a null state throws NullPointerException here.
    object.put(CONFIGURED_STATE, status.configuredState.name());
    object.put(REAL_TIME_STATE, status.realTimeState.name());
    return object;
  }
}
