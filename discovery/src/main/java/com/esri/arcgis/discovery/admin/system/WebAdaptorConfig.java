package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * What the site's web adaptors share, in the config store as
 * {@code system/webadaptor-config.json}: {@code {"sharedKey":..}}, the key the web adaptors
 * encrypt what they pass on to the site with.
 */
public class WebAdaptorConfig {
  private static final String SHARED_KEY = "sharedKey";

  private final String sharedKey;

  public WebAdaptorConfig(String sharedKey) {
    this.sharedKey = sharedKey;
  }

  /** @throws org.json.JSONException for text that is not a JSON object */
  public static WebAdaptorConfig fromJSONString(String json) {
    // A missing key gives null, not "".
    return new WebAdaptorConfig(new JSONObject(json).optString(SHARED_KEY, null));
  }

  /** The shared key, or null when the site has none. */
  public String getSharedKey() {
    return sharedKey;
  }

  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    // A null key is left out, so a config without a key is written as {} and reads back as null.
    object.putOpt(SHARED_KEY, sharedKey);
    return object;
  }
}
