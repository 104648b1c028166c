package com.esri.arcgis.discovery.admin.services;

/**
 * A folder of services. The root folder is named "/".
 */
public class Folder {
  private final String name;
  private String description;
  private boolean webEncrypted;

  public Folder(String name) {
    this.name = name;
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
