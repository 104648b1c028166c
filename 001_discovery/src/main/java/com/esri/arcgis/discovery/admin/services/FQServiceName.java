package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * The fully qualified name of a service: its folder, name and type.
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

  /** {@code {"folderName":..,"serviceName":..,"type":..}}, the folder "/" for the root folder. */
  public static JSONObject toJSON(FQServiceName name) {
    JSONObject object = new JSONObject();
    object.put("folderName", name.folder == null || name.folder.isEmpty() ? "/" : name.folder);
    object.put("serviceName", name.name);
    object.put("type", name.type);
    return object;
  }

  /** {@code folder/name.type}, or {@code name.type} in the root folder. */
  @Override
  public String toString() {
    return ServiceNameBuilder.buildFQServiceName(folder, name, type);
  }
}
