package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A KML document of the site: {@code {"name":..,"description":..,"kmlDocument":<the KML>}}.
 */
public class KmlContent {
  private final String name;
  private final String description;
  private final String kmlDocument;

  private KmlContent(String name, String description, String kmlDocument) {
    this.name = name;
    this.description = description;
    this.kmlDocument = kmlDocument;
  }

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static KmlContent fromJson(String json) {
    // Any key that is missing leaves its field null, so every getter may return null. Nothing here
    // checks that a KML document is present.
    JSONObject object = new JSONObject(json);
    return new KmlContent(object.optString("name", null), object.optString("description", null),
        object.optString("kmlDocument", null));
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /** The KML text. */
  public String getKmlDocument() {
    return kmlDocument;
  }
}
