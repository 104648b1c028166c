package com.esri.arcgis.discovery.admin;

/**
 * The state the web server is in after a site operation: STARTING while it still restarts (the
 * client should retry later), RUNNING when it serves the site.
 */
public enum WebServerState {
  STARTING, RUNNING
}
