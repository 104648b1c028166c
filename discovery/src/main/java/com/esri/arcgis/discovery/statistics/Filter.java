package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;

import org.json.JSONArray;

/**
 * The machines whose statistics a usage report's data takes: {@code {"machines":[names]}}, or
 * {@code "*"} (also when left out) for all.
 */
public class Filter {
  private final JSONArray machines;

  /** @throws org.json.JSONException for text that is not a JSON object with such machines */
  public Filter(String json) {
    Object value = new JSONObject(json).opt("machines");
    // Left out means all, and so does "*". Any other value that is not a list is refused.
    if (value != null && !"*".equals(value) && !(value instanceof JSONArray)) {
      throw new org.json.JSONException("machines is not a list");
    }
    machines = value instanceof JSONArray ? (JSONArray) value : null;
  }

  public boolean acceptsMachine(String machineName) {
    if (machines == null) {
      return true;
    }
    for (Object name : machines) {
      // A "*" inside the list also accepts every machine. Names match in any case.
      if ("*".equals(name) || machineName.equalsIgnoreCase(name.toString())) {
        return true;
      }
    }
    return false;
  }
}
