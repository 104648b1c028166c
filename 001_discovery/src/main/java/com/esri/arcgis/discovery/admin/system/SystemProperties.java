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

  public SystemProperties(String json) {
    super(json);
  }

  /**
   * Whether the site's properties disable caching of the admin directory's pages; false when there
   * is no site or its properties cannot be read.
   */
  public static boolean checkDisableAdminDirectoryCache() {
    SiteManager siteManager = SiteManager.getInstance();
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
