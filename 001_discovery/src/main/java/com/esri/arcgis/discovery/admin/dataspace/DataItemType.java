package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The type of a data item, by its name.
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
}
