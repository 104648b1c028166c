package com.esri.arcgis.discovery.admin.site;

/**
 * What the server says of itself: the version of the site software, 10.1 (whose messages are
 * {@code esriArcGISVersion101}).
 */
public class SiteInfo {
  private static final String CURRENT_VERSION = "10.1";

  private static final SiteInfo instance = new SiteInfo();

  private SiteInfo() {
  }

  public static SiteInfo getInstance() {
    return instance;
  }

  public String getCurrentVersion() {
    return CURRENT_VERSION;
  }

  public double getCurrentVersionAsDouble() {
    // Parses "10.1" to 10.1. A version with two dots, such as "10.1.1", would throw
    // NumberFormatException.
    return Double.parseDouble(CURRENT_VERSION);
  }
}
