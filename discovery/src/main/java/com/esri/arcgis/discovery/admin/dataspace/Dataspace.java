package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/** What the data items' servlets share: their logger and the reference count's answer. */
public class Dataspace {
  private Dataspace() {
  }

  /** The admin logger. */
  public static Logger logger() {
    // This asks the factory on every call, with the directories taken from PathFinder.
    return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
  }

  /** {@code {"totalRefCount":..}}. */
  public static JSONObject toComputeTotalRefCountJson(int totalRefCount) {
    JSONObject json = new JSONObject();
    json.put("totalRefCount", totalRefCount);
    return json;
  }
}
