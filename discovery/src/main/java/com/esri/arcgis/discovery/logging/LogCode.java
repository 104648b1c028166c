package com.esri.arcgis.discovery.logging;

/**
 * A numbered log message whose text comes from a resource bundle.
 */
public interface LogCode {
  /**
   * value() is the number written as a log line's code; message() is its text.
   */
  public int value();

  public String message();
}
