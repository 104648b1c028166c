package com.esri.arcgis.discovery.admin.store;

/**
 * Where a config store keeps its files. The site's store is a folder of JSON files.
 */
public enum ConfigStoreType {
  /**
   * The only type; a connection naming any other type fails to read.
   */
  FILESYSTEM;
}
