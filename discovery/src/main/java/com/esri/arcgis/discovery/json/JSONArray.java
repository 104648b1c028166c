/*
 * Wraps org.json's array so an element read as an object comes back as the product's JSONObject,
 * re-parsed from its text.
 */
package com.esri.arcgis.discovery.json;

import java.util.Collection;

/**
 * The product's JSON array: org.json's, under the product's package.
 */
public class JSONArray extends org.json.JSONArray {
  public JSONArray() {
    super();
  }

  public JSONArray(String source) {
    super(source);
  }

  public JSONArray(Collection<?> collection) {
    super(collection);
  }

  @Override
  public JSONObject getJSONObject(int index) {
    // A parsed copy, so edits to it never reach this array.
    return new JSONObject(super.getJSONObject(index).toString());
  }
}
