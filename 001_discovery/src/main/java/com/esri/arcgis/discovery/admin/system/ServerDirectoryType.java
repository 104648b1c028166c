package com.esri.arcgis.discovery.admin.system;

/**
 * What a server directory holds.
 */
public enum ServerDirectoryType {
  OUTPUT, JOBS, CACHE, SYSTEM, UPLOADS, JOBREGISTRY, INPUT, KML, INDEX;
}
