package com.esri.arcgis.discovery;

/**
 * What a request is for: the service itself or one of its extensions.
 */
public enum RequestTarget {
  /**
   * A request of this target names its extension through setExtension.
   */
  SERVER_OBJECT,
  SERVER_OBJECT_EXTENSION
}
