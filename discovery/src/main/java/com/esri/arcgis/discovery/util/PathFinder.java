package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The folders of the product, all under the product home that the system property
 * {@code arcgis.home} names (the working folder when it is unset). The {@code create} flag makes the
 * folder when it is missing.
 */
public class PathFinder {
  public static final String HOME = "arcgis.home";
  /** The setting of the config store folder, also the JNDI environment property that names it. */
  public static final String CONFIG_STORE = "arcgis.configstore";
  /** The server's saved connection to its config store, under the etc folder. */
  public static final String CONFIG_STORE_CONNECTION_FILE = "config-store-connection.json";

  public static String getProductHomeDir() {
    // user.dir is the working folder the JVM started in.
    return System.getProperty(HOME, System.getProperty("user.dir"));
  }

  public static String getEtcDir(boolean create) {
    return dir("arcgis.etc", "etc", create);
  }

  public static String getDefaultLogHomeDir() {
    return dir("arcgis.logs", "logs", false);
  }

  public static String getDefaultStatsDir() {
    // The default sits below the home's logs folder, so setting arcgis.logs does not move it.
    return dir("arcgis.stats", "logs" + File.separator + "stats", false);
  }

  public static String getPidsDir(boolean create) {
    return dir("arcgis.pids", "pids", create);
  }

  public static String getWebServerHomeDir(boolean create) {
    return dir("arcgis.webserver", "webserver", create);
  }

  /**
   * The config store: a folder of JSON files, one per thing of the site. It is the setting's
   * folder; else the folder of the connection the server saved (its {@code connectionString}),
   * which names another folder once the store has been moved; else {@code config-store} under the
   * home.
   */
  public static String getConfigStoreDir() {
    // A set arcgis.configstore wins; the saved connection is read only without it.
    if (System.getProperty(CONFIG_STORE) == null) {
      File saved = new File(getEtcDir(false), CONFIG_STORE_CONNECTION_FILE);
      try {
        // A missing or empty connectionString falls through to the default folder.
        String folder = saved.isFile() ? new JSONObject(Files.readString(saved.toPath())).optString("connectionString", "") : "";
        if (!folder.isEmpty()) {
          return folder;
        }
      } catch (IOException | RuntimeException e) {
        // an unreadable connection names no folder: the default one is used
      }
    }
    return dir(CONFIG_STORE, "config-store", false);
  }

  private static String dir(String setting, String underHome, boolean create) {
    // A setting gives the whole path and is not resolved against the home. The default joins them:
    // home /opt/arcgis gives /opt/arcgis/etc.
    String path = System.getProperty(setting, getProductHomeDir() + File.separator + underHome);
    if (create) {
      // The result of mkdirs is ignored; a folder that cannot be made fails at its first use.
      new File(path).mkdirs();
    }
    return path;
  }
}
