package com.esri.arcgis.discovery.admin.client;

/**
 * The admin client cannot answer: no site is configured, or its configuration cannot be read.
 */
public class AdminClientException extends Exception {
  /**
   * A fixed serial version. Change it only when the serialized form is meant to break.
   */
  private static final long serialVersionUID = 1L;

  public AdminClientException(String message) {
    super(message);
  }

  public AdminClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
