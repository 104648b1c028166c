package com.esri.arcgis.discovery;

/**
 * The HTTP methods a web request handler of the engine takes.
 */
public enum HttpMethod {
  /**
   * These two only; any other method has no constant here.
   */
  GET,
  POST
}
