package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;

/**
 * The data items of the site.
 */
public class DataspaceManager {
  private static final String PRIMARY = "PRIMARY";
  private static final String STANDBY = "STANDBY";

  /** The name of the data store machine that is the primary of the item's database; null for none. */
  public static String getPrimaryMachine(DataItem item) {
    return machineOfRole(item, PRIMARY);
  }

  /** The name of the data store machine that is the standby of the item's database; null for none. */
  public static String getStandbyMachine(DataItem item) {
    return machineOfRole(item, STANDBY);
  }

  private static String machineOfRole(DataItem item, String role) {
    JSONArray machines = item.getInfo().optJSONArray("machines");
    for (int i = 0; machines != null && i < machines.length(); i++) {
      if (role.equalsIgnoreCase(machines.getJSONObject(i).optString("role"))) {
        return machines.getJSONObject(i).optString("name", null);
      }
    }
    return null;
  }
}
