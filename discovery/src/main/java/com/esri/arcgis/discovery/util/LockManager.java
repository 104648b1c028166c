package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.Logger;

/**
 * The logger of the server's lock handling; the admin web app sets it when it starts.
 */
public class LockManager {
  /**
   * Volatile, so other threads see the logger the admin app sets.
   */
  private static volatile Logger logger;

  public static void initLogger(Logger adminLogger) {
    logger = adminLogger;
  }
}
