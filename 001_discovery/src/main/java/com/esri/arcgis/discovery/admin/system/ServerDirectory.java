package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;

/**
 * A folder the site registers for one use, such as the search indexes (INDEX). In the config
 * store it is {@code system/directories/<name>.json}:
 * {@code {"name":..,"physicalPath":..,"directoryType":"INDEX",..}}.
 */
public class ServerDirectory {
  private final String name;
  private final String directoryPath;
  private final ServerDirectoryType directoryType;

  public ServerDirectory(String name, String directoryPath, ServerDirectoryType directoryType) {
    this.name = name;
    this.directoryPath = directoryPath;
    this.directoryType = directoryType;
  }

  /** Reads a directory from its JSON; the type is matched without regard to case. */
  public static ServerDirectory fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    return new ServerDirectory(object.optString("name", null), object.optString("physicalPath", null),
        ServerDirectoryType.valueOf(StringUtil.normalize(object.getString("directoryType"), StringUtil.UPPER)));
  }

  public String getName() {
    return name;
  }

  /** The physical path of the folder. */
  public String getDirectoryPath() {
    return directoryPath;
  }

  public ServerDirectoryType getDirectoryType() {
    return directoryType;
  }
}
