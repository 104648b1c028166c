package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;

/**
 * The site, over its config store: a folder of JSON files, read fresh on each call so that a site
 * laid down or changed while the server runs is seen. The site is configured when
 * {@code site.json} is there, and ready unless that file says {@code "ready": false}.
 */
public class SiteManager {
  private static final SiteManager instance = new SiteManager();

  private SiteManager() {
  }

  public static SiteManager getInstance() {
    return instance;
  }

  /** The root folder of the config store ({@link PathFinder#getConfigStoreDir()}). */
  public File getConfigStoreDir() {
    return new File(PathFinder.getConfigStoreDir());
  }

  public boolean isSiteConfigured() {
    return getSiteFile().isFile();
  }

  /** Whether the site is configured and ready; a site.json that cannot be read is not ready. */
  public boolean isSiteReady() {
    if (!isSiteConfigured()) {
      return false;
    }
    try {
      return new JSONObject(FileUtil.readFileAsString(getSiteFile().getPath())).optBoolean("ready", true);
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  public SystemManager getSystemManager() {
    return new SystemManager(getConfigStoreDir());
  }

  private File getSiteFile() {
    return new File(getConfigStoreDir(), "site.json");
  }
}
