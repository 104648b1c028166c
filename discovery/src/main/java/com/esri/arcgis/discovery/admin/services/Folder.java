package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A folder of services, in JSON {@code {"folderName":..,"description":..,"webEncrypted":false}}.
 * The root folder is named "" in the admin API ({@link ServiceManager}) and "/" in the services web
 * app, as their callers read it.
 */
public class Folder {
  private final String name;
  private String description;
  private boolean webEncrypted;

  public Folder(String name) {
    this.name = name;
  }

  public static JSONObject toJSON(Folder folder) {
    JSONObject json = new JSONObject();
    json.put("folderName", folder.name);
    json.put("description", folder.description);
    json.put("webEncrypted", folder.webEncrypted);
    return json;
  }

  public String getName() {
    return name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** Whether the folder's services may only be reached over https. */
  public boolean isWebEncrypted() {
    return webEncrypted;
  }

  public void setWebEncrypted(boolean webEncrypted) {
    this.webEncrypted = webEncrypted;
  }
}
