package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * How the start of a service ended, with the messages of its errors:
 * {@code {"state":"STARTED_WITH_ERRORS","messages":[..]}}.
 */
public class ServiceStartupResult {
  private static final String STATE = "state";
  private static final String MESSAGES = "messages";

  private final ServiceStartupState state;
  private final String[] messages;

  public ServiceStartupResult(ServiceStartupState state, String... messages) {
    this.state = state;
    this.messages = messages;
  }

  /** The state; the argument is not used. */
  public ServiceStartupState getState(Object unused) {
    return state;
  }

  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    object.put(STATE, state.name());
    object.put(MESSAGES, messages);
    return object;
  }
}
