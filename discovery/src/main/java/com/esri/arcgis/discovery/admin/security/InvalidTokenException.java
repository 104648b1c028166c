package com.esri.arcgis.discovery.admin.security;

/** A token that is malformed, not signed with the site's key, or presented by another client. */
public class InvalidTokenException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidTokenException(String message) {
    super(message);
  }

  /**
   * Wraps a failure met while reading the token and keeps it as the cause.
   */
  public InvalidTokenException(Exception cause) {
    super(cause);
  }
}
