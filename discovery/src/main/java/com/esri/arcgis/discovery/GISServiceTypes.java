package com.esri.arcgis.discovery;

/**
 * Service types that the web apps treat apart by name.
 */
public enum GISServiceTypes {
  /**
   * Each constant's name is the service type's name, case included.
   */
  MapServer,
  ImageServer,
  GeocodeServer
}
