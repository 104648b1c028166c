/*
 * Collects import step messages in the order add is called, then writes them as an array under
 * "results".
 */
package com.esri.arcgis.discovery.admin.site;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a site import, in order: {@code {"results":[{"message":..},..]}}.
 */
public class ImportSiteOpResult {
  private final List<ImportOpMsg> results = new ArrayList<ImportOpMsg>();

  /**
   * Returns the live list, so changes to it also change what toJSON writes.
   */
  public List<ImportOpMsg> getResults() {
    return results;
  }

  public void add(String message) {
    results.add(new ImportOpMsg(message));
  }

  public JSONObject toJSON() {
    JSONArray array = new JSONArray();
    for (ImportOpMsg result : results) {
      array.put(result.toJSON());
    }
    JSONObject object = new JSONObject();
    object.put("results", array);
    return object;
  }
}
