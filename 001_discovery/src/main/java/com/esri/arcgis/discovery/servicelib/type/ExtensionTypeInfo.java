package com.esri.arcgis.discovery.servicelib.type;

/**
 * A type of extension a service can carry, such as WMSServer. {@link TypeManager} holds them all.
 */
public class ExtensionTypeInfo {
  private final String name;

  ExtensionTypeInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
