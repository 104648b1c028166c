package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A type of extension a service can carry, such as WMSServer: {@code {"name":..}}, with
 * {@code "description"} for one registered from an extension file. {@link TypeManager} holds them
 * all.
 */
public class ExtensionTypeInfo {
  private final String name;
  private final String description;

  public ExtensionTypeInfo(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("name", name);
    // Left out of the JSON when null, as for the built-in types of TypeManager's table.
    if (description != null) {
      json.put("description", description);
    }
    return json;
  }
}
