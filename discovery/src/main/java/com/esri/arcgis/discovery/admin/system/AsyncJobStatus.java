package com.esri.arcgis.discovery.admin.system;

/**
 * Where an async job stands: running, ended (with or without errors), cancelled while it ran, or
 * not known (no such job).
 */
public enum AsyncJobStatus {
  /**
   * A job leaves EXECUTING once at most. A failed job is COMPLETED too, and its errors tell it
   * apart.
   */
  EXECUTING, COMPLETED, CANCELLED, UNAVAILABLE;
}
