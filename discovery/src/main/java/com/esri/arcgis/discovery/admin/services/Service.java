package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * A service's configuration, as the config store keeps it in
 * {@code services/[<folder>/]<name>.<type>.json}: {@code {"serviceName":"Roads","type":"MapServer",
 * "provider":..,"tilesOnly":false,"configuredState":"STARTED"|"STOPPED","properties":{..},
 * "extensions":[{"typeName":..,"enabled":..},..],..}}. Keys it does not read are kept as they are.
 */
public class Service {
  private String name;
  private String type;
  private String provider;
  private boolean tilesOnly;
  private JSONObject properties;
  private State configuredState;
  private JSONObject json;
  private final Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();

  private Service() {
  }

  public static Service fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    Service service = new Service();
    service.name = object.optString("serviceName", null);
    service.type = object.optString("type", null);
    service.provider = object.optString("provider", null);
    service.json = object;
    service.tilesOnly = object.optBoolean("tilesOnly", false);
    service.configuredState = State.fromName(object.optString("configuredState", null));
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
    return ServiceNameBuilder.isRootFolder(folder) ? nameAndType : folder + "/" + nameAndType;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  /** What runs the service, or null when the service does not say. */
  public String getProvider() {
    return provider;
  }

  /** The service's name in the given folder (null, "" or "/" for the root folder). */
  public FQServiceName toFQServiceName(String folder) {
    return new FQServiceName(folder, name, type);
  }

  /** The state the service is configured to be in; null when it names neither state. */
  public State getConfiguredState() {
    return configuredState;
  }

  /**
   * The service's configuration, a copy of the JSON it was read from.
   *
   * @param summary unused: every caller asks for the whole configuration (false)
   */
  public JSONObject toJSON(boolean summary) {
    return new JSONObject(json.toString());
  }

  /** Whether the service only serves its cached tiles. */
  public boolean isTilesOnly() {
    return tilesOnly;
  }

  /** A property of the service as text (such as "cacheDir"), or null when it has none. */
  public String getServiceProperty(String key) {
    return properties.optString(key, null);
  }

  /** The extensions by type name in lower case (such as "wmsserver"). */
  public Map<String, Extension> getAllExtensions() {
    Map<String, Extension> all = new LinkedHashMap<String, Extension>();
    for (Map.Entry<String, Extension> entry : extensions.entrySet()) {
      all.put(StringUtil.normalize(entry.getKey(), StringUtil.LOWER), entry.getValue());
    }
    return all;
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
