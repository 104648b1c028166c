package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A type of service, such as MapServer: {@code {"name":..}}. {@link TypeManager} holds them all.
 */
public class ServiceTypeInfo {
  private final String name;

  /**
   * Package-private, so service types come only from TypeManager's table.
   */
  ServiceTypeInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("name", name);
    return json;
  }
}
