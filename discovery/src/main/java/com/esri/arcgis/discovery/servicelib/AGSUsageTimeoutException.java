package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown by a service when a request held a service instance longer than the service's usage
 * timeout allows.
 */
public class AGSUsageTimeoutException extends Exception {
  /**
   * Carries no message or cause; the type alone says what happened.
   */
  private static final long serialVersionUID = 1L;
}
