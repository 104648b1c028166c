package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The roles of the site's users, kept in each user's file (see {@link UserStore}) by role name.
 */
public class RoleStore {
  private final UserStore users;
  private final ConfigStore store;

  RoleStore(ConfigStore store) {
    this.store = store;
    this.users = new UserStore(store);
  }

  /** Gives the user the roles it does not have yet. */
  public void assignRoles(String username, ArrayList<String> roles) throws AdminException {
    JSONObject user = user(username);
    List<Object> current = user.getJSONArray(UserStore.ROLES).toList();
    for (String role : roles) {
      if (!current.contains(role)) {
        current.add(role);
      }
    }
    write(username, user, current);
  }

  public void removeRoles(String username, ArrayList<String> roles) throws AdminException {
    JSONObject user = user(username);
    List<Object> current = user.getJSONArray(UserStore.ROLES).toList();
    current.removeAll(roles);
    write(username, user, current);
  }

  private JSONObject user(String username) throws AdminException {
    JSONObject user = users.read(username);
    if (user == null) {
      throw new AdminException("There is no user '" + username + "'.");
    }
    if (user.optJSONArray(UserStore.ROLES) == null) {
      user.put(UserStore.ROLES, new JSONArray());
    }
    return user;
  }

  private void write(String username, JSONObject user, List<Object> roles) throws AdminException {
    user.put(UserStore.ROLES, new JSONArray(roles));
    store.writeJSON(users.path(username), user);
  }
}
