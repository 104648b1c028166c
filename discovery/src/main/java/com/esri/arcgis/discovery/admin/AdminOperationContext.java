package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What the admin operation of the current request knows of that request: named properties such as
 * the token it came with and the privilege of its user. {@link AdminOperationContextManager} keeps
 * it for the thread that serves the request. A machine that asks another machine of the site to do
 * its part of an operation sends the context along, in the request parameter {@link #OPERATION_CTX},
 * as a JSON object of the request properties: {@code {"<name>": "<value>", ...}}.
 */
public class AdminOperationContext {
  /** The request parameter that carries an operation context from another machine. */
  public static final String OPERATION_CTX = "operationContext";

  private final Map<String, String> requestProperties = new HashMap<String, String>();

  /** Replaces all the request properties with the given ones. */
  public void setRequestProperties(Map<String, String> properties) {
    // Cleared first, so names missing from the given map do not survive. A null map throws after
    // the clear and leaves the context empty.
    requestProperties.clear();
    requestProperties.putAll(properties);
  }

  public void setRequestProperty(String name, String value) {
    // Setting a name again replaces its value.
    requestProperties.put(name, value);
  }

  /**
   * The context of a JSON object of request properties.
   *
   * @throws org.json.JSONException when a property's value is not a string
   */
  public static AdminOperationContext fromJSON(JSONObject json) {
    // A fresh context: nothing of the thread's registered context is carried over.
    AdminOperationContext context = new AdminOperationContext();
    for (String name : json.keySet()) {
      context.setRequestProperty(name, json.getString(name));
    }
    return context;
  }
}
