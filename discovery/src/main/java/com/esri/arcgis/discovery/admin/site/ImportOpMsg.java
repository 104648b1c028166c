package com.esri.arcgis.discovery.admin.site;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * One step of a site import, as reported: {@code {"message":..}}.
 */
public class ImportOpMsg {
  private final String message;

  public ImportOpMsg(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Builds a new object on each call, holding the message only.
   */
  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    object.put("message", message);
    return object;
  }
}
