package com.esri.arcgis.discovery.admin.security;

/** A response format (the request's f parameter) that the resource cannot answer in. */
public class UnsupportedFormatException extends Exception {
  /**
   * Fixed serial version; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public UnsupportedFormatException(String message) {
    super(message);
  }
}
