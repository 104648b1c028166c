package com.esri.arcgis.discovery.admin.security;

/** A genuine token past its expiry; a kind of invalid token. */
public class ExpiredTokenException extends InvalidTokenException {
  private static final long serialVersionUID = 1L;

  /**
   * As a subclass, it is also caught wherever InvalidTokenException is caught.
   */
  public ExpiredTokenException(String message) {
    super(message);
  }
}
