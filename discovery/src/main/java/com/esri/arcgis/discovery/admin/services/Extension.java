package com.esri.arcgis.discovery.admin.services;

import org.json.JSONObject;

/**
 * An extension of a service, one entry of its "extensions":
 * {@code {"typeName":"WMSServer","enabled":true,"properties":{}}}.
 */
public class Extension {
  /**
   * Only "enabled" is kept; typeName and properties are not read here.
   */
  private final boolean enabled;

  private Extension(boolean enabled) {
    this.enabled = enabled;
  }

  /** Reads an extension; one without "enabled" is disabled. */
  static Extension fromJSON(JSONObject json) {
    return new Extension(json.optBoolean("enabled", false));
  }

  public boolean isEnabled() {
    return enabled;
  }
}
