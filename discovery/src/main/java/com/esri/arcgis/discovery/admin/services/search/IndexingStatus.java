/*
 * Holds a fixed snapshot of a search index's folder, item and thumbnail counts and modification
 * time. The static toJSON writes it as one flat object, one key per field.
 */
package com.esri.arcgis.discovery.admin.services.search;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * What a search service's index holds: {@code {"indexFolder":..,"itemCount":n,"thumbnailCount":n,
 * "lastModified":<ms since 1970, 0 when there is no index>}}.
 */
public class IndexingStatus {
  private final String indexFolder;
  private final int itemCount;
  private final int thumbnailCount;
  private final long lastModified;

  public IndexingStatus(String indexFolder, int itemCount, int thumbnailCount, long lastModified) {
    this.indexFolder = indexFolder;
    this.itemCount = itemCount;
    this.thumbnailCount = thumbnailCount;
    this.lastModified = lastModified;
  }

  /**
   * The status is passed in rather than read from this, and it must not be null, since its fields
   * are read directly.
   */
  public static JSONObject toJSON(IndexingStatus status) {
    JSONObject json = new JSONObject();
    json.put("indexFolder", status.indexFolder);
    json.put("itemCount", status.itemCount);
    json.put("thumbnailCount", status.thumbnailCount);
    json.put("lastModified", status.lastModified);
    return json;
  }
}
