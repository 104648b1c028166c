package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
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
    ConfigStore store = SiteManager.getInstance().getConfigStore();
    String path = store.find("machines", SiteManager.localMachineName() + ".json");
    JSONObject json = path == null ? null : store.readJSON(path);
    return json == null ? null : ServerMachineConfig.fromJSONString(json.toString());
  }
}
