package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * This machine's own settings, as its site keeps them: the file {@code machines/<name>.json} of the
 * config store, under the name the site registered this machine by
 * ({@link SiteManager#localMachineName()}), in any case.
 */
public class ServerMachineConfigurator {
  /**
   * This machine's config; null when there is no site or the site does not have this machine.
   *
   * @throws AdminException when the machine's file cannot be read
   */
  public static ServerMachineConfig getServerMachineConfig() throws AdminException {
    ServerMachineManager machines = SiteManager.getInstance().getServerMachineManager();
    String name = SiteManager.localMachineName();
    // findPath is asked first so that a missing file gives null instead of read's AdminException.
    // A null local name also gives null, because findPath returns null for it.
    JSONObject json = machines.findPath(name) == null ? null : machines.read(name);
    return json == null ? null : ServerMachineConfig.fromJSONString(json.toString());
  }
}
