package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.ejb.ServicesDirectory;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.wsh.util.Cache;

/**
 * The SOAP handler, the services web app of this program, which runs in the same process.
 */
public class SoapConfigManager {
  /**
   * Resets the services web app's handler cache as its {@code cache/clear} operation does: the web
   * security manager is made anew, the cached services, folders and system properties are
   * dropped, and a services directory over the site's current clusters is put in.
   */
  public static void clearSoapCache() {
    // The security manager is made anew even when there is no site.
    WebSecurityManager.initialize();
    Cache.clearAll();
    // Without a site no directory is put in; the web app makes one once a site is there.
    if (SiteManager.getInstance().isSiteConfigured()) {
      try {
        // Cache.clearAll has already run, so on failure the web app is left without a services
        // directory, not with the old one.
        Cache.putServicesDirectory(new ServicesDirectory(new AdminClient().getClusterLookupInfos()));
      } catch (AdminClientException e) {
        // no site to look services up in: the web app makes its directory when a site is there
      }
    }
  }
}
