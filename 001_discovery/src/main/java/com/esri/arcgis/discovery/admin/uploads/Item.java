package com.esri.arcgis.discovery.admin.uploads;

/**
 * An item uploaded to the site: a file, by its id ({@link UploadsManager}).
 */
public class Item {
  private String itemID;
  private String itemName;
  private String pathOnServer;

  public String getItemID() {
    return itemID;
  }

  void setItemID(String itemID) {
    this.itemID = itemID;
  }

  /** The name of the uploaded file. */
  public String getItemName() {
    return itemName;
  }

  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

  /** The path of the item's file on this server. */
  public String getPathOnServer() {
    return pathOnServer;
  }

  void setPathOnServer(String pathOnServer) {
    this.pathOnServer = pathOnServer;
  }
}
