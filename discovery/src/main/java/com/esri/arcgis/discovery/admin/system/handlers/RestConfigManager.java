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
  private static final String CLEARED = "cleared";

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
          // Every value is stored as text: true becomes "true", 5 becomes "5", and a nested object
          // becomes its JSON text.
          params.put(key, json.get(key).toString());
        }
      }
      cachedParams = params;
    }
    // A copy, so changes made by the caller reach the cache only through setHandlerConfigParams.
    return new HashMap<String, String>(cachedParams);
  }

  /**
   * Replaces the services-directory settings.
   *
   * @throws AdminException when the file cannot be written
   */
  public static synchronized void setHandlerConfigParams(Map<String, String> params) throws AdminException {
    // The file is written first, so a failed write leaves the old cache in place.
    SiteManager.getInstance().getConfigStore().writeJSON(SERVICES_DIRECTORY_FILE, new JSONObject(params));
    // Copied so that later changes to the caller's map do not reach the cache.
    cachedParams = new HashMap<String, String>(params);
  }

  /** Turns the services directory on or off, keeping its other settings. */
  @SuppressWarnings("unchecked")
  public static synchronized void enableServicesDirectory(boolean enable) throws AdminException {
    // The read, change and write all run under the class lock; the nested synchronized calls
    // re-enter the same lock.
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
    // The arguments are not read, and the result is always true.
    cachedParams = null;
    return true;
  }

  /**
   * This machine's part of clearing the REST cache: what this program keeps for the REST handler
   * here is dropped ({@link #clearRestCache}); the cache is one, so the resource, or the prefix and
   * expression, that name a part of it clear it all.
   *
   * @param context unused: every caller passes null
   * @return {@code {"cleared":true}}
   */
  public static JSONObject clearLocalRestCache(String resourceId, String prefix, String expression, Object context)
      throws AdminException {
    JSONObject json = new JSONObject();
    json.put(CLEARED, clearRestCache(resourceId, null, prefix));
    return json;
  }

  /** This machine's part of clearing the cache of a data source; the cache is one ({@link #clearRestCache}). */
  public static void clearLocalRestDataSourcesCache(String dataSourceId) throws AdminException {
    clearRestCache(null, null, null);
  }

  /** Reads the REST handler's settings here anew from the config store ({@link #clearRestCache}). */
  public static void reinitializeRestLocal() throws AdminException {
    clearRestCache(null, null, null);
  }

  /**
   * This machine's part of turning the services directory on or off: its copy of the settings
   * ({@link #enableServicesDirectory}).
   *
   * @param context unused: every caller passes null
   */
  public static void enableServicesDirectoryLocal(boolean enable, Object context) throws AdminException {
    // This writes the config store file as well, not only this machine's copy.
    enableServicesDirectory(enable);
  }
}
