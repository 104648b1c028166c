package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

/** What registering a data item came to. */
public enum DataItemRegisterResult {
  /**
   * A null message is what makes toJson answer success.
   */
  SUCCESS(null),
  ALREADY_EXISTS("An item is registered at that path already.");

  private final String message;

  DataItemRegisterResult(String message) {
    this.message = message;
  }

  /** {@code {"status":"success"}}, or {@code {"status":"error","messages":[..]}}. */
  public JSONObject toJson() {
    return DataItemUnregisterResult.statusJson(message);
  }
}
