package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * A service's configuration, as the config store keeps it in
 * {@code services/[<folder>/]<name>.<type>.json}: {@code {"serviceName":"Roads","type":"MapServer",
 * "tilesOnly":false,"properties":{..},"extensions":[{"typeName":..,"enabled":..},..],..}}.
 */
public class Service {
  private String name;
  private boolean tilesOnly;
  private JSONObject properties;
  private final Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();

  private Service() {
  }

  public static Service fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    Service service = new Service();
    service.name = object.optString("serviceName", null);
    service.tilesOnly = object.optBoolean("tilesOnly", false);
    service.properties = object.optJSONObject("properties");
    if (service.properties == null) {
      service.properties = new JSONObject();
    }
    JSONArray array = object.optJSONArray("extensions");
    for (int i = 0; array != null && i < array.length(); i++) {
      org.json.JSONObject extension = array.getJSONObject(i);
      service.extensions.put(extension.getString("typeName"), Extension.fromJSON(extension));
    }
    return service;
  }

  /**
   * The name of the folder a service's output, such as an image service's tile cache, goes in:
   * {@code folder/name_type}, or {@code name_type} in the root folder ("/" separates the parts
   * whatever the platform).
   */
  public static String makeOutputDirName(String folder, String name, String type) {
    String nameAndType = name + "_" + type;
    return folder == null || folder.isEmpty() || folder.equals("/") ? nameAndType : folder + "/" + nameAndType;
  }

  public String getName() {
    return name;
  }

  /** Whether the service only serves its cached tiles. */
  public boolean isTilesOnly() {
    return tilesOnly;
  }

  /** A property of the service as text (such as "cacheDir"), or null when it has none. */
  public String getServiceProperty(String key) {
    return properties.optString(key, null);
  }

  /** The extension of the given type, matched without regard to case; null when there is none. */
  public Extension getExtension(String typeName) {
    for (Map.Entry<String, Extension> entry : extensions.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(typeName)) {
        return entry.getValue();
      }
    }
    return null;
  }
}
