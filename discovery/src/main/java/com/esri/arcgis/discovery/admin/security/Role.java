package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A role of the site, as {@code security/roles/&lt;rolename&gt;.json} keeps it:
 * {"rolename":..., "description":..., "privilege":...}. The privilege is assigned on its own.
 */
public class Role {
  private static final String ROLENAME = "rolename";
  private static final String DESCRIPTION = "description";

  private final String rolename;
  private String description;

  /**
   * Only the name and the description are held here. The privilege stays in the role's file.
   */
  public Role(String rolename) {
    this.rolename = rolename;
  }

  /** @throws org.json.JSONException for text that is not a JSON object with a rolename */
  public static Role fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    Role role = new Role(object.getString(ROLENAME));
    // A missing description stays null, and toJSON() then leaves the key out.
    role.description = object.optString(DESCRIPTION, null);
    return role;
  }

  public String getRolename() {
    return rolename;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** The role as its store file keeps it and the admin API lists it, without the privilege. */
  public JSONObject toJSON() {
    JSONObject object = new JSONObject();
    object.put(ROLENAME, rolename);
    object.putOpt(DESCRIPTION, description);
    return object;
  }
}
