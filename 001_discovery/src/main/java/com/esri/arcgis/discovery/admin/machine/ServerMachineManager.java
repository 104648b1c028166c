package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The machines of the site, read fresh from {@code machines/} of the config store.
 */
public class ServerMachineManager {
  private static final String MACHINES = "machines";

  private final ConfigStore store;

  public ServerMachineManager(ConfigStore store) {
    this.store = store;
  }

  /**
   * The machines, in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public ServerMachine[] getAllServerMachines() throws AdminException {
    List<ServerMachine> machines = new ArrayList<ServerMachine>();
    for (JSONObject json : store.readAllJSON(MACHINES)) {
      machines.add(ServerMachine.fromJSONString(json.toString()));
    }
    return machines.toArray(new ServerMachine[0]);
  }

  /**
   * Adds a machine to the site, over a machine of the same name.
   *
   * @throws AdminException for a name that is not a plain file name, or a file that cannot be written
   */
  public void registerServerMachine(ServerMachine machine) throws AdminException {
    String name = machine.getMachineName();
    ConfigStore.checkFileName("machine", name);
    store.writeJSON(MACHINES + "/" + name + ".json", ServerMachine.toJSON(machine));
  }
}
