package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's roles, one file each: {@code security/roles/<rolename>.json} (see {@link Role}), with the
 * role's "privilege" (see {@link SiteSecurityManager#assignPrivilege}). Which users have a role is kept
 * in each user's file (see {@link UserStore}) by role name. Names are matched in any case. The store
 * is read-only while the site's roles are configured to be kept elsewhere ({@link #isReadOnly()}).
 */
public class RoleStore {
  static final String ROLES_DIR = "security/roles";
  private static final String JSON = ".json";
  private static final String DESCRIPTION = "description";

  private final UserStore users;
  private final ConfigStore store;

  RoleStore(ConfigStore store) {
    this.store = store;
    this.users = new UserStore(store);
  }

  /** Whether the security config keeps the roles in another store than this one. */
  public boolean isReadOnly() throws AdminException {
    return SiteSecurityManager.isExternalStore(store, SiteSecurityManager.ROLE_STORE_CONFIG);
  }

  private void checkWritable() throws AdminException {
    SiteSecurityManager.checkWritable(store, SiteSecurityManager.ROLE_STORE_CONFIG);
  }

  public void addRole(Role role) throws AdminException {
    checkWritable();
    ConfigStore.checkFileName("role", role.getRolename());
    // path() finds roles in any case, so "Editors" is refused while "editors" exists. A new file
    // keeps the given case.
    if (path(role.getRolename()) != null) {
      throw new AdminException("Role '" + role.getRolename() + "' already exists.");
    }
    // The path is built from the name, since path() returns null for a role that has no file yet.
    store.writeJSON(ROLES_DIR + "/" + role.getRolename() + JSON, role.toJSON());
  }

  /** Replaces the role's description; its privilege and its users stay. */
  public void updateRole(Role role) throws AdminException {
    checkWritable();
    // Read-modify-write keeps the file's other keys, such as the privilege. A null description
    // removes the key. An unknown role throws in read().
    JSONObject json = read(role.getRolename());
    json.remove(DESCRIPTION);
    json.putOpt(DESCRIPTION, role.toJSON().opt(DESCRIPTION));
    store.writeJSON(path(role.getRolename()), json);
  }

  /** Deletes the role and takes it from its users. */
  public void deleteRole(String rolename) throws AdminException {
    checkWritable();
    // The name is resolved to the file's case first, so the member search and the delete use the
    // stored name.
    String name = name(rolename);
    List<String> members = new ArrayList<String>();
    // Integer.MAX_VALUE with a null filter collects every member in one call.
    getUsersWithinRole(name, members, null, Integer.MAX_VALUE);
    for (String user : members) {
      // Each member's file is rewritten before the role file is deleted.
      change(user, list(name), false);
    }
    store.delete(path(name));
  }

  public long getTotalRoles() {
    return UserStore.names(store, ROLES_DIR).size();
  }

  /** Adds a page of roles, in the order of their names; true when more follow. */
  public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws AdminException {
    List<String> names = UserStore.names(store, ROLES_DIR);
    // A start past the end adds nothing. For example, 5 names with start 3 and size 10 add two
    // names and return false.
    for (int i = startIndex; i < Math.min(names.size(), startIndex + pageSize); i++) {
      roles.add(role(names.get(i)));
    }
    return startIndex + pageSize < names.size();
  }

  /** Adds up to maxCount roles whose names hold the filter, in any case; true when more match. */
  public boolean getAllRoles(List<Role> roles, String filter, int maxCount) throws AdminException {
    List<String> names = new ArrayList<String>();
    boolean more = filter(UserStore.names(store, ROLES_DIR), names, filter, maxCount);
    for (String name : names) {
      roles.add(role(name));
    }
    return more;
  }

  /**
   * Adds up to maxCount of the user's role names that hold the filter; true when more match.
   *
   * @throws AdminException for an unknown user
   */
  public boolean getRolesForUser(String username, List<String> roles, String filter, int maxCount)
      throws AdminException {
    // The names come as stored in the user's file, without checking that the role files exist.
    return filter(roleNames(user(username)), roles, filter, maxCount);
  }

  /**
   * Adds up to maxCount names of the role's users that hold the filter; true when more match.
   *
   * @throws AdminException for an unknown role
   */
  public boolean getUsersWithinRole(String rolename, List<String> usernames, String filter, int maxCount)
      throws AdminException {
    String name = name(rolename);
    List<String> members = new ArrayList<String>();
    for (String user : UserStore.names(store, UserStore.USERS_DIR)) {
      // Every user's file is read. Membership is by role name, matched in any case.
      if (SiteSecurityManager.containsIgnoreCase(roleNames(user(user)), name)) {
        members.add(user);
      }
    }
    return filter(members, usernames, filter, maxCount);
  }

  public void addUsersToRole(String rolename, List<String> usernames) throws AdminException {
    String name = name(rolename);
    for (String user : usernames) {
      change(user, list(name), true);
    }
  }

  public void removeUsersFromRole(String rolename, List<String> usernames) throws AdminException {
    String name = name(rolename);
    for (String user : usernames) {
      change(user, list(name), false);
    }
  }

  /**
   * Gives the user the roles it does not have yet.
   *
   * @throws AdminException for an unknown user or role
   */
  public void assignRoles(String username, ArrayList<String> roles) throws AdminException {
    List<String> names = new ArrayList<String>();
    for (String role : roles) {
      names.add(name(role));
    }
    change(username, names, true);
  }

  public void removeRoles(String username, ArrayList<String> roles) throws AdminException {
    // The names are not resolved here, so a role that has no file can still be taken off a user.
    change(username, roles, false);
  }

  /** The role's file, read. @throws AdminException for an unknown role */
  JSONObject read(String rolename) throws AdminException {
    return store.readJSON(path(name(rolename)));
  }

  /** Writes the role's file. */
  void write(String rolename, JSONObject json) throws AdminException {
    // Only writes need a writable store; read() works on a read-only one too.
    checkWritable();
    store.writeJSON(path(name(rolename)), json);
  }

  List<String> names() {
    return UserStore.names(store, ROLES_DIR);
  }

  /** The role's name as its file has it. @throws AdminException for an unknown role */
  private String name(String rolename) throws AdminException {
    String path = path(rolename);
    if (path == null) {
      throw new AdminException("There is no role '" + rolename + "'.");
    }
    // For example, security/roles/Editors.json gives "Editors".
    return path.substring(ROLES_DIR.length() + 1, path.length() - JSON.length());
  }

  private String path(String rolename) {
    // A name that cannot be a file name counts as an unknown role rather than failing.
    return SiteSecurityManager.isFileName(rolename) ? store.find(ROLES_DIR, rolename + JSON) : null;
  }

  private Role role(String name) throws AdminException {
    Role role = new Role(name);
    role.setDescription(store.readJSON(path(name)).optString(DESCRIPTION, null));
    return role;
  }

  /** Adds the roles to the user's, or takes them away, in any case. */
  private void change(String username, List<String> roles, boolean add) throws AdminException {
    checkWritable();
    JSONObject user = user(username);
    List<String> current = roleNames(user);
    for (String role : roles) {
      if (!add) {
        // Removal drops every entry equal in any case, duplicates included. Adding skips a role
        // the user already has in any case.
        current.removeIf(role::equalsIgnoreCase);
      } else if (!SiteSecurityManager.containsIgnoreCase(current, role)) {
        current.add(role);
      }
    }
    // The user's whole roles list is written back in its order, with new roles last.
    user.put(UserStore.ROLES, new JSONArray(current));
    store.writeJSON(users.path(username), user);
  }

  private JSONObject user(String username) throws AdminException {
    JSONObject user = users.read(username);
    if (user == null) {
      throw new AdminException("There is no user '" + username + "'.");
    }
    return user;
  }

  static List<String> roleNames(JSONObject user) {
    List<String> names = new ArrayList<String>();
    JSONArray roles = user.optJSONArray(UserStore.ROLES);
    for (int i = 0; roles != null && i < roles.length(); i++) {
      names.add(roles.getString(i));
    }
    return names;
  }

  /** Adds up to maxCount names that hold the filter, in any case; true when more match. */
  static boolean filter(List<String> names, List<String> out, String filter, int maxCount) {
    // A null filter matches every name.
    String lower = filter == null ? "" : filter.toLowerCase();
    int added = 0;
    for (String name : names) {
      if (name.toLowerCase().contains(lower)) {
        // The check comes before adding, so true means at least one more name matched. For
        // example, maxCount 2 with 3 matches adds two and returns true; maxCount 0 returns true at
        // the first match.
        if (added == maxCount) {
          return true;
        }
        out.add(name);
        added++;
      }
    }
    return false;
  }

  private static List<String> list(String name) {
    List<String> list = new ArrayList<String>();
    list.add(name);
    return list;
  }
}
