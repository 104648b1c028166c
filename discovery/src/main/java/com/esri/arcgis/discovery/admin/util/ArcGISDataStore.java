package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Stand-in for a managed data store, seen through its data item. The data store is a database
 * server program of its own on its machines, a host that is not rebuilt here: the item's info
 * keeps its machines' state,
 * {@code "machines":[{"name":..,"role":"PRIMARY"|"STANDBY","status":"STARTED"|"STOPPED"}]}, and
 * the operations answer from that state and save the item
 * ({@link com.esri.arcgis.discovery.admin.dataspace.DataspaceManager#editItem}).
 */
public class ArcGISDataStore {
  public static final String MACHINES = "machines";
  public static final String NAME = "name";
  public static final String ROLE = "role";
  public static final String STATUS = "status";
  public static final String PRIMARY = "PRIMARY";
  public static final String STANDBY = "STANDBY";
  public static final String STARTED = "STARTED";
  public static final String STOPPED = "STOPPED";

  private final DataItem item;

  public ArcGISDataStore(DataItem item) {
    this.item = item;
  }

  /** The name of the item's first machine of a role; null when there is none. */
  public static String machineOfRole(DataItem item, String role) {
    // The role matches without regard to case, and the first match wins. A matching machine
    // without a name gives null, the same as no machine.
    JSONArray machines = item.getInfo().optJSONArray(MACHINES);
    for (int i = 0; machines != null && i < machines.length(); i++) {
      JSONObject machine = machines.getJSONObject(i);
      if (role.equalsIgnoreCase(machine.optString(ROLE))) {
        return machine.optString(NAME, null);
      }
    }
    return null;
  }

  /** @throws AdminException for an unknown machine */
  public void startMachine(String name) throws AdminException {
    set(name, STATUS, STARTED);
    save();
  }

  /** @throws AdminException for an unknown machine */
  public void stopMachine(String name) throws AdminException {
    set(name, STATUS, STOPPED);
    save();
  }

  /** @throws AdminException for an unknown machine, or the primary one */
  public void removeMachine(String name) throws AdminException {
    JSONArray machines = machines();
    int index = indexOf(machines, name);
    // The primary machine cannot be removed; only its role is changed, by makePrimary.
    if (PRIMARY.equalsIgnoreCase(machines.getJSONObject(index).optString(ROLE))) {
      throw new AdminException(AgsadminLogCode.CANNOT_REMOVE_DS_MACHINE_THAT_IS_PRIMARY);
    }
    machines.remove(index);
    // The changed array is put back, because machines() may hand out a copy.
    item.getInfo().put(MACHINES, machines);
    save();
  }

  /**
   * Makes a machine the primary one; the primary one before becomes the standby.
   *
   * @throws AdminException for an unknown or stopped machine
   */
  public void makePrimary(String name) throws AdminException {
    // The new primary must be known and started; this is checked before any role changes.
    validateMachine(name);
    // When the named machine already is the primary, it is set to standby and then back to
    // primary. Only the first primary found is demoted.
    String primary = machineOfRole(item, PRIMARY);
    if (primary != null) {
      set(primary, ROLE, STANDBY);
    }
    set(name, ROLE, PRIMARY);
    save();
  }

  /**
   * The machine's JSON when it is started.
   *
   * @throws AdminException for an unknown or stopped machine
   */
  public JSONObject validateMachine(String name) throws AdminException {
    JSONArray machines = machines();
    JSONObject machine = machines.getJSONObject(indexOf(machines, name));
    if (!STARTED.equalsIgnoreCase(machine.optString(STATUS))) {
      throw new AdminException("The data store machine " + name + " is not started.");
    }
    return machine;
  }

  /** The machines; the info hands out a copy, to be put back when changed. */
  private JSONArray machines() {
    JSONArray machines = item.getInfo().optJSONArray(MACHINES);
    // With no machines member the array is empty, so indexOf reports the machine as unknown.
    return machines == null ? new JSONArray() : machines;
  }

  private static int indexOf(JSONArray machines, String name) throws AdminException {
    // A null name never matches and ends in the unknown-machine exception.
    for (int i = 0; name != null && i < machines.length(); i++) {
      if (name.equalsIgnoreCase(machines.getJSONObject(i).optString(NAME))) {
        return i;
      }
    }
    throw new AdminException("The data store has no machine " + name + ".");
  }

  /** Sets a member of a machine's JSON in the item. */
  private void set(String name, String key, String value) throws AdminException {
    // The machines are read afresh from the info on each call, so the two set calls in makePrimary
    // see each other's change.
    JSONArray machines = machines();
    int index = indexOf(machines, name);
    machines.put(index, machines.getJSONObject(index).put(key, value));
    item.getInfo().put(MACHINES, machines);
  }

  private void save() throws AdminException {
    // Every operation saves at once; set alone changes only the item in memory.
    SiteManager.getInstance().getDataspaceManager().editItem(item);
  }
}
