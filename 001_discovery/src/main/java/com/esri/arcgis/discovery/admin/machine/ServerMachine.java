package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine of the site, in the config store as {@code machines/<name>.json}:
 * {@code {"machineName":..,"adminURL":..}}, the admin URL being that of the machine's own
 * administration API.
 */
public class ServerMachine {
  private static final String MACHINE_NAME = "machineName";
  private static final String ADMIN_URL = "adminURL";

  private final String machineName;
  private String adminURL;

  public ServerMachine(String machineName) {
    this.machineName = machineName;
  }

  /** @throws org.json.JSONException for text that is not a JSON object with a machine name */
  public static ServerMachine fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    ServerMachine machine = new ServerMachine(object.getString(MACHINE_NAME));
    machine.adminURL = object.optString(ADMIN_URL, null);
    return machine;
  }

  public static JSONObject toJSON(ServerMachine machine) {
    JSONObject object = new JSONObject();
    object.put(MACHINE_NAME, machine.machineName);
    object.putOpt(ADMIN_URL, machine.adminURL);
    return object;
  }

  public String getMachineName() {
    return machineName;
  }

  public void setAdminURL(String adminURL) {
    this.adminURL = adminURL;
  }
}
