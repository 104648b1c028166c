package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * The fully qualified name of a service: its folder, name and type, in JSON
 * {@code {"folderName":"Maps","serviceName":"Roads","type":"MapServer"}}.
 */
public class FQServiceName {
  private final String folder;
  private final String name;
  private final String type;

  /** @param folder the folder; null, "" or "/" for the root folder */
  public FQServiceName(String folder, String name, String type) {
    this.folder = folder;
    this.name = name;
    this.type = type;
  }

  /**
   * Reads a name; one without "folderName" is in the root folder.
   *
   * @throws org.json.JSONException for text that is not a JSON object with a name and type
   */
  public static FQServiceName fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    return new FQServiceName(object.optString("folderName", null), object.getString("serviceName"),
        object.getString("type"));
  }

  public static JSONObject toJSON(FQServiceName name) {
    JSONObject json = new JSONObject();
    json.put("folderName", name.folder == null || name.folder.isEmpty() ? "/" : name.folder);
    json.put("serviceName", name.name);
    json.put("type", name.type);
    return json;
  }

  public String getFolder() {
    return folder;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  /** {@code folder/name.type}, or {@code name.type} in the root folder. */
  @Override
  public String toString() {
    return ServiceNameBuilder.buildFQServiceName(folder, name, type);
  }
}
