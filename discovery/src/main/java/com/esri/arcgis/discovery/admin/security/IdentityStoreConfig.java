package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The configuration of a user or role store: {"type":"BUILTIN", ...}. A missing type is BUILTIN.
 */
public class IdentityStoreConfig {
  private static final String TYPE = "type";

  private IdentityStoreType type = IdentityStoreType.BUILTIN;

  /**
   * @throws org.json.JSONException for text that is not a JSON object
   * @throws IllegalArgumentException for a type that is not an {@link IdentityStoreType}
   */
  public static IdentityStoreConfig fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    IdentityStoreConfig config = new IdentityStoreConfig();
    // A missing or empty type keeps BUILTIN. The name is upper-cased first, so "ldap" and "LDAP"
    // both give LDAP.
    String type = object.optString(TYPE, "");
    if (!type.isEmpty()) {
      config.type = IdentityStoreType.valueOf(type.toUpperCase());
    }
    return config;
  }

  public IdentityStoreType getType() {
    return type;
  }
}
