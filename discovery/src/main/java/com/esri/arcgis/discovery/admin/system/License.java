package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A licensed feature, one line of the key-codes file ({@link LicenseManager}):
 * {@code <feature> <version> <expiration> ..}, fields apart by blanks.
 */
public class License {
  private static final String NAME = "name";
  private static final String VERSION = "version";
  private static final String EXPIRATION = "expiration";
  private static final String FEATURES = "features";

  private final String name;
  private final String version;
  private final String expiration;

  /**
   * Made only by LicenseManager from one key-codes line. The version and expiration are null when
   * the line is that short.
   */
  License(String name, String version, String expiration) {
    this.name = name;
    this.version = version;
    this.expiration = expiration;
  }

  String getVersion() {
    return version;
  }

  /** {@code {"features":[{"name":..,"version":..,"expiration":..},..]}}; none without a licence. */
  public static JSONObject toJSON(License[] licenses) {
    JSONArray array = new JSONArray();
    for (License license : licenses) {
      JSONObject object = new JSONObject();
      // The name is the line's first field, never null or empty. putOpt leaves out missing version
      // and expiration.
      object.put(NAME, license.name);
      object.putOpt(VERSION, license.version);
      object.putOpt(EXPIRATION, license.expiration);
      array.put(object);
    }
    JSONObject object = new JSONObject();
    object.put(FEATURES, array);
    return object;
  }
}
