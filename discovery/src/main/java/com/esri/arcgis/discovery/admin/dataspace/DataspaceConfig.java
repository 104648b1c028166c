package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's settings of its data, a JSON object such as {@code {"blockDataCopy":false}}; read them
 * with the JSON accessors.
 */
public class DataspaceConfig extends JSONObject {
  /** @throws org.json.JSONException for text that is not a JSON object */
  public DataspaceConfig(String json) {
    // The text is parsed when the object is built, so bad JSON fails here and not on a later read.
    super(json);
  }
}
