package com.esri.arcgis.discovery.admin.system;

/**
 * Whether the files of a server directory are cleaned up: never, or once they are older than the
 * directory's max file age (in minutes) since they were last modified.
 */
public enum ServerDirectoryCleanupMode {
  /**
   * NONE keeps files however old they are; the other mode goes by each file's last-modified time.
   */
  NONE, TIME_ELAPSED_SINCE_LAST_MODIFIED;
}
