package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A data item registered with the site:
 * {@code {"path":..,"type":..,"provider":..,"info":{..}}}, the info depending on the type.
 */
public class DataItem {
  private final String path;
  private final String provider;
  private final JSONObject info;

  private DataItem(String path, String provider, JSONObject info) {
    this.path = path;
    this.provider = provider;
    this.info = info;
  }

  public static DataItem fromJson(JSONObject json) {
    JSONObject info = json.optJSONObject("info");
    return new DataItem(json.optString("path", null), json.optString("provider", null),
        info == null ? new JSONObject() : info);
  }

  public String getPath() {
    return path;
  }

  public String getProvider() {
    return provider;
  }

  public JSONObject getInfo() {
    return info;
  }
}
