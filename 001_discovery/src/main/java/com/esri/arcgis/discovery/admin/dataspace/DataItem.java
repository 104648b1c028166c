package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A data item registered with the site, as the config store keeps it: {@code {"path":..,
 * "type":..,"provider":..,"info":{..}}}. The info of a data store's database names its machines:
 * {@code "machines":[{"name":..,"role":"PRIMARY"|"STANDBY"},..]}.
 */
public class DataItem {
  private final JSONObject json;

  private DataItem(JSONObject json) {
    this.json = json;
  }

  public static DataItem fromJson(JSONObject json) {
    return new DataItem(json);
  }

  /** The item's info; empty when it has none. */
  public JSONObject getInfo() {
    JSONObject info = json.optJSONObject("info");
    return info != null ? info : new JSONObject();
  }
}
