package com.esri.arcgis.discovery.logging;

/**
 * Log levels, most severe first; STAT entries go to the statistics log.
 */
public enum Level {
  /**
   * The order matters. Logger drops an entry whose level comes after the configured one. STAT is
   * last and is never dropped.
   */
  SEVERE, WARNING, INFO, DEBUG, STAT
}
