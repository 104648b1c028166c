package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine of the site, in the config store as {@code machines/<name>.json}:
 * {@code {"machineName":..,"adminURL":..,"configuredState":"STARTED","synchronize":true}}, the admin
 * URL being that of the machine's own administration API (see {@link ServerMachineManager}).
 * Without a state the machine is started, and it keeps in step with the site unless
 * {@code "synchronize"} is false.
 */
public class ServerMachine {
  private static final String MACHINE_NAME = "machineName";
  private static final String ADMIN_URL = "adminURL";
  private static final String CONFIGURED_STATE = "configuredState";
  private static final String SYNCHRONIZE = "synchronize";

  private final String machineName;
  private String adminURL;
  /**
   * Package-visible so that ServerMachineManager can set the state directly; there is no setter.
   */
  State configuredState = State.STARTED;
  private boolean synchronize = true;

  public ServerMachine(String machineName) {
    this.machineName = machineName;
  }

  /** @throws org.json.JSONException for text that is not a JSON object with a machine name */
  public static ServerMachine fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // getString throws when machineName is missing.
    ServerMachine machine = new ServerMachine(object.getString(MACHINE_NAME));
    machine.adminURL = object.optString(ADMIN_URL, null);
    // A missing state means STARTED. An unknown state name makes valueOf throw
    // IllegalArgumentException.
    machine.configuredState = State.valueOf(object.optString(CONFIGURED_STATE, State.STARTED.name()));
    // A missing flag means the machine keeps in step with the site.
    machine.synchronize = object.optBoolean(SYNCHRONIZE, true);
    return machine;
  }

  public static JSONObject toJSON(ServerMachine machine) {
    JSONObject object = new JSONObject();
    object.put(MACHINE_NAME, machine.machineName);
    // putOpt leaves the key out for a null URL, so the URL reads back as null.
    object.putOpt(ADMIN_URL, machine.adminURL);
    object.put(CONFIGURED_STATE, machine.configuredState.name());
    object.put(SYNCHRONIZE, machine.synchronize);
    return object;
  }

  public String getMachineName() {
    return machineName;
  }

  public String getAdminURL() {
    return adminURL;
  }

  public State getConfiguredState() {
    return configuredState;
  }

  public boolean shouldSynchronize() {
    return synchronize;
  }

  public void setAdminURL(String adminURL) {
    this.adminURL = adminURL;
  }
}
