package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the REST handler, a web app of its own that is not part of this program. Its
 * services-directory settings are kept in the config store as
 * {@code system/handlers/rest-servicesdirectory.json}, a flat object of strings such as
 * {@code {"enabled":"true","allowedOrigins":"*",..}}. This program caches them for the handler
 * after the first read; clearing the REST cache drops that copy, so the next read is fresh.
 */
public class RestConfigManager {
  private static final String SERVICES_DIRECTORY_FILE = "system/handlers/rest-servicesdirectory.json";
  private static final String ENABLED = "enabled";

  /** The settings as last read or written; null when they are to be read again. */
  private static Map<String, String> cachedParams;

  /**
   * The services-directory settings, a copy the caller may change; empty when the site has none.
   *
   * @throws AdminException when the file cannot be read
   */
  @SuppressWarnings("rawtypes")
  public static synchronized Map getHandlerConfigParams() throws AdminException {
    if (cachedParams == null) {
      Map<String, String> params = new HashMap<String, String>();
      JSONObject json = SiteManager.getInstance().getConfigStore().readJSON(SERVICES_DIRECTORY_FILE);
      if (json != null) {
        for (String key : json.keySet()) {
          params.put(key, json.get(key).toString());
        }
      }
      cachedParams = params;
    }
    return new HashMap<String, String>(cachedParams);
  }

  /**
   * Replaces the services-directory settings.
   *
   * @throws AdminException when the file cannot be written
   */
  public static synchronized void setHandlerConfigParams(Map<String, String> params) throws AdminException {
    SiteManager.getInstance().getConfigStore().writeJSON(SERVICES_DIRECTORY_FILE, new JSONObject(params));
    cachedParams = new HashMap<String, String>(params);
  }

  /** Turns the services directory on or off, keeping its other settings. */
  @SuppressWarnings("unchecked")
  public static synchronized void enableServicesDirectory(boolean enable) throws AdminException {
    Map<String, String> params = getHandlerConfigParams();
    params.put(ENABLED, String.valueOf(enable));
    setHandlerConfigParams(params);
  }

  /**
   * Clears what this program keeps for the REST handler, so that it is read again from the config
   * store. The cache is the same for every service, so a named service or folder clears it all.
   *
   * @return whether the cache was cleared
   */
  public static synchronized boolean clearRestCache(String service, String action, String folder)
      throws AdminException {
    cachedParams = null;
    return true;
  }
}
