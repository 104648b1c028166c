/*
 * Holds whether one data item passed its check on a machine, and turns a list of these into that
 * machine's JSON answer. convertOneToJSON wraps a single result in a one-element list, so one
 * result and many come back in the same shape.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/** Whether a data item is valid on a machine, and why not. */
public class DataItemValidationResult {
  private final String path;
  private final boolean valid;
  private final String message;

  public DataItemValidationResult(String path, boolean valid, String message) {
    this.path = path;
    this.valid = valid;
    this.message = message;
  }

  /** {@code {"machine":..,"items":[{"path":..,"valid":..,"message":..}]}}. */
  public static JSONObject convertToJSON(List<DataItemValidationResult> results, String machineName) {
    JSONArray items = new JSONArray();
    for (DataItemValidationResult result : results) {
      JSONObject item = new JSONObject();
      item.put("path", result.path);
      item.put("valid", result.valid);
      // putOpt leaves "message" out when it is null, as it is for a valid item from validateItem.
      item.putOpt("message", result.message);
      items.put(item);
    }
    JSONObject json = new JSONObject();
    json.put("machine", machineName);
    json.put(DataItem.ITEMS, items);
    return json;
  }

  /** One result as {@link #convertToJSON} gives a list of them. */
  public static JSONObject convertOneToJSON(DataItemValidationResult result, String machineName) {
    // List.of throws NullPointerException for a null result.
    return convertToJSON(List.of(result), machineName);
  }

  public boolean isValid() {
    return valid;
  }
}
