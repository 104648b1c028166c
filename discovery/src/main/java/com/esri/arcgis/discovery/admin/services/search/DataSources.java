package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The data sources a search service indexes, as the JSON that registers them.
 */
public class DataSources {
  private final JSONObject dataSources;

  private DataSources(JSONObject dataSources) {
    this.dataSources = dataSources;
  }

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static DataSources fromJSON(String json) {
    return new DataSources(new JSONObject(json));
  }

  /** The JSON of the data sources; empty for null (a search service without any). */
  public static JSONObject toJSON(DataSources dataSources) {
    // A copy made from the text, so changes by the caller do not alter these data sources.
    return dataSources == null ? new JSONObject() : new JSONObject(dataSources.dataSources.toString());
  }
}
