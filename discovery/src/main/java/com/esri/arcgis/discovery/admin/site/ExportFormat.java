package com.esri.arcgis.discovery.admin.site;

/**
 * The file a site is exported to: a zip of the whole config store.
 */
public enum ExportFormat {
  /**
   * The only format, so every export is a zip.
   */
  ZIP;
}
