/*
 * Narrows org.json's object so put chains with this type, and nested objects and arrays come back
 * as the product's types, re-parsed from text where needed.
 */
package com.esri.arcgis.discovery.json;

import java.util.Map;

/**
 * The product's JSON object: org.json's, under the product's package.
 */
public class JSONObject extends org.json.JSONObject {
  public JSONObject() {
    super();
  }

  public JSONObject(String source) {
    super(source);
  }

  public JSONObject(Map<?, ?> map) {
    super(map);
  }

  @Override
  public JSONObject put(String key, Object value) {
    super.put(key, value);
    return this;
  }

  @Override
  public JSONObject optJSONObject(String key) {
    org.json.JSONObject value = super.optJSONObject(key);
    // A nested value that is already this subclass is returned itself, so edits reach this object;
    // any other becomes a parsed copy.
    return value == null || value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
  }

  @Override
  public JSONArray getJSONArray(String key) {
    return new JSONArray(super.getJSONArray(key).toString());
  }

  @Override
  public JSONArray optJSONArray(String key) {
    org.json.JSONArray value = super.optJSONArray(key);
    // Null stays null; a present array is always a copy.
    return value == null ? null : new JSONArray(value.toString());
  }
}
