package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

import org.json.JSONArray;

/**
 * The site's data items. A database item of the site's own data store names its machines in its
 * info: {@code {"machines":[{"name":..,"role":"PRIMARY"|"STANDBY"}]}}.
 */
public class DataspaceManager {
  /** The machine of the item's primary database; null when it names none. */
  public static String getPrimaryMachine(DataItem item) {
    return machine(item, "PRIMARY");
  }

  /** The machine of the item's standby database; null when it has none. */
  public static String getStandbyMachine(DataItem item) {
    return machine(item, "STANDBY");
  }

  private static String machine(DataItem item, String role) {
    JSONArray machines = item.getInfo().optJSONArray("machines");
    for (int i = 0; machines != null && i < machines.length(); i++) {
      JSONObject machine = new JSONObject(machines.getJSONObject(i).toString());
      if (role.equalsIgnoreCase(machine.optString("role"))) {
        return machine.optString("name", null);
      }
    }
    return null;
  }
}
