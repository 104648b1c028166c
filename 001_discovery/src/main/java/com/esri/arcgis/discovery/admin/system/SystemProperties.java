package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's system properties, a JSON object such as {@code {"WebContextURL":..}}; read them with
 * the JSON accessors.
 */
public class SystemProperties extends JSONObject {
  public SystemProperties(String json) {
    super(json);
  }
}
