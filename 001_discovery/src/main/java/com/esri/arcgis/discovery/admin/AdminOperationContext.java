package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

/**
 * What the admin operation of the current request knows of that request: named properties such as
 * the token it came with and the privilege of its user. {@link AdminOperationContextManager} keeps
 * it for the thread that serves the request.
 */
public class AdminOperationContext {
  private final Map<String, String> requestProperties = new HashMap<String, String>();

  /** Replaces all the request properties with the given ones. */
  public void setRequestProperties(Map<String, String> properties) {
    requestProperties.clear();
    requestProperties.putAll(properties);
  }

  public void setRequestProperty(String name, String value) {
    requestProperties.put(name, value);
  }
}
