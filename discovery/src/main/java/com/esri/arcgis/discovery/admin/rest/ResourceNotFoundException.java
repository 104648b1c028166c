package com.esri.arcgis.discovery.admin.rest;

/**
 * A request names a resource that does not exist; the error filter answers it with 404.
 */
public class ResourceNotFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * The message is kept as the detail message that getMessage returns.
   */
  public ResourceNotFoundException(String message) {
    super(message);
  }
}
