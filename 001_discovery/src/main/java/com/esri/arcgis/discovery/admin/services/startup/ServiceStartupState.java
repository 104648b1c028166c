package com.esri.arcgis.discovery.admin.services.startup;

/**
 * How the start of a service ended.
 */
public enum ServiceStartupState {
  STARTED, STARTED_WITH_ERRORS;
}
