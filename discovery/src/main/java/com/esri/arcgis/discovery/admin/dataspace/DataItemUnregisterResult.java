package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/** What unregistering a data item came to. */
public enum DataItemUnregisterResult {
  SUCCESS(null),
  NOT_FOUND("No item is registered at that path.");

  private final String message;

  DataItemUnregisterResult(String message) {
    this.message = message;
  }

  /** {@code {"status":"success"}}, or {@code {"status":"error","messages":[..]}}. */
  public JSONObject toJson() {
    return statusJson(message);
  }

  /** The success answer when there is no message, else the error answer with the message. */
  static JSONObject statusJson(String message) {
    JSONObject json = new JSONObject();
    // A null message is success; any message makes the answer an error. The register result shares
    // this format.
    json.put("status", message == null ? "success" : "error");
    if (message != null) {
      json.put("messages", new JSONArray().put(message));
    }
    return json;
  }
}
