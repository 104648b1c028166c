package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's system properties, a JSON object such as {@code {"WebContextURL":..}}; read them with
 * the JSON accessors.
 */
public class SystemProperties extends JSONObject {
  /** true stops browsers from caching the pages of the admin directory (the HTML admin API). */
  private static final String DISABLE_ADMIN_DIRECTORY_CACHE = "disableAdminDirectoryCache";
  /** The URL the site is reached at, through a web adaptor or a proxy. */
  private static final String WEB_CONTEXT_URL = "WebContextURL";
  /** How many secure tile requests the services web app remembers as authorized. */
  private static final String CACHE_SIZE_FOR_SECURE_TILE_REQUESTS = "CacheSizeForSecureTileRequests";

  public SystemProperties(String json) {
    super(json);
  }

  /**
   * Checks the properties that the program reads: WebContextURL is an http or https URL,
   * disableAdminDirectoryCache a boolean and CacheSizeForSecureTileRequests a positive integer.
   *
   * @throws AdminException naming the first property that is not valid
   */
  public void validate() throws AdminException {
    if (has(WEB_CONTEXT_URL)) {
      Object url = get(WEB_CONTEXT_URL);
      if (!(url instanceof String) || !((String) url).matches("(?i)https?://[^/\\s]+(/\\S*)?")) {
        throw invalid(WEB_CONTEXT_URL);
      }
    }
    // The string "true" fails; only a JSON boolean passes.
    if (has(DISABLE_ADMIN_DIRECTORY_CACHE) && !(get(DISABLE_ADMIN_DIRECTORY_CACHE) instanceof Boolean)) {
      throw invalid(DISABLE_ADMIN_DIRECTORY_CACHE);
    }
    if (has(CACHE_SIZE_FOR_SECURE_TILE_REQUESTS)
        && !(get(CACHE_SIZE_FOR_SECURE_TILE_REQUESTS) instanceof Integer && getInt(CACHE_SIZE_FOR_SECURE_TILE_REQUESTS) > 0)) {
      throw invalid(CACHE_SIZE_FOR_SECURE_TILE_REQUESTS);
    }
  }

  private AdminException invalid(String property) {
    return new AdminException("Invalid value of the system property " + property + ".");
  }

  /**
   * Whether the site's properties disable caching of the admin directory's pages; false when there
   * is no site or its properties cannot be read.
   */
  public static boolean checkDisableAdminDirectoryCache() {
    SiteManager siteManager = SiteManager.getInstance();
    // Without a site there are no properties to read.
    if (!siteManager.isSiteConfigured()) {
      return false;
    }
    try {
      return siteManager.getSystemManager().getProperties().optBoolean(DISABLE_ADMIN_DIRECTORY_CACHE, false);
    } catch (AdminException | RuntimeException e) {
      return false;
    }
  }
}
