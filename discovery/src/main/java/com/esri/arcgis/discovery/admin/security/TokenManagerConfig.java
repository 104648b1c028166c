package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the site's token service, kept in {@code security/token-config.json} as
 * {"properties":{"&lt;name&gt;":"&lt;value&gt;", ...}}. Values of any JSON type are read as text.
 * {@link TokenManager} uses "shortTimeout" (the minutes of a token asked for without an expiration)
 * and "longTimeout" (the most minutes a token may be asked for).
 */
public class TokenManagerConfig {
  private static final String PROPERTIES = "properties";
  private static final String SHORT_TIMEOUT = "shortTimeout";
  private static final String LONG_TIMEOUT = "longTimeout";

  /**
   * Keeps the properties in the order they were read, which toJSON writes back.
   */
  private final Map<String, String> properties = new LinkedHashMap<String, String>();

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static TokenManagerConfig fromJSONString(String json) {
    TokenManagerConfig config = new TokenManagerConfig();
    JSONObject properties = new JSONObject(json).optJSONObject(PROPERTIES);
    if (properties != null) {
      for (String name : properties.keySet()) {
        // Values of any JSON type are kept as text: the number 90 becomes "90".
        config.properties.put(name, String.valueOf(properties.get(name)));
      }
    }
    return config;
  }

  /** The properties by name; not to be changed. */
  public Map<String, String> getAllProperties() {
    return Collections.unmodifiableMap(properties);
  }

  /** Null when not set. @throws NumberFormatException for a value that is not a whole number */
  public Long getShortTimeout() {
    return minutes(SHORT_TIMEOUT);
  }

  /** Null when not set. @throws NumberFormatException for a value that is not a whole number */
  public Long getLongTimeout() {
    return minutes(LONG_TIMEOUT);
  }

  private Long minutes(String name) {
    String value = properties.get(name);
    // A blank value counts as not set, and " 30 " reads as 30. No range is checked, so 0 or
    // negative values are passed on.
    return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
  }

  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    // Values are written as strings, so reading this back gives the same map.
    json.put(PROPERTIES, new JSONObject(properties));
    return json;
  }

  /** A property's value, or null when it is not set. */
  public String getProperty(String name) {
    return properties.get(name);
  }
}
