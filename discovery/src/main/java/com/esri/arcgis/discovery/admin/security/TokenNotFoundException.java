package com.esri.arcgis.discovery.admin.security;

/** A request that needs a token and carries none. */
public class TokenNotFoundException extends Exception {
  /**
   * Fixed serial version; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public TokenNotFoundException(String message) {
    super(message);
  }
}
