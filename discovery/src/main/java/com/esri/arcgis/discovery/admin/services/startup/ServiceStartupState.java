package com.esri.arcgis.discovery.admin.services.startup;

/** How the start of a service went. */
public enum ServiceStartupState {
  STARTED,
  /**
   * The service runs, unlike FAILED, where it did not start.
   */
  STARTED_WITH_ERRORS,
  FAILED
}
