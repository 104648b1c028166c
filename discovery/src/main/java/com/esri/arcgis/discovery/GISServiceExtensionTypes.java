package com.esri.arcgis.discovery;

/**
 * Extension types whose names the web handler knows in their exact case.
 */
public enum GISServiceExtensionTypes {
  /**
   * Each constant's name is the extension type's name, case included.
   */
  WMSServer,
  WCSServer,
  FeatureServer
}
