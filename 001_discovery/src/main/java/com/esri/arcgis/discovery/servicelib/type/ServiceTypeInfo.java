package com.esri.arcgis.discovery.servicelib.type;

/**
 * A type of service, such as MapServer. {@link TypeManager} holds them all.
 */
public class ServiceTypeInfo {
  private final String name;

  ServiceTypeInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
