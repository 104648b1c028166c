package com.esri.arcgis.discovery.admin.dataspace;

/**
 * A type of data item, by its name (such as "folder").
 */
public class DataItemType {
  private final String name;

  private DataItemType(String name) {
    this.name = name;
  }

  /** The type of a name; null for a blank one. */
  public static DataItemType fromName(String name) {
    return name == null || name.trim().isEmpty() ? null : new DataItemType(name.trim());
  }

  @Override
  public String toString() {
    return name;
  }
}
