package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's users, one file each: {@code security/users/<username>.json} (see {@link User}), with
 * the user's role names under "roles". The store is read-only while the site's users are configured
 * to be kept elsewhere ({@link #isReadOnly()}).
 */
public class UserStore {
  static final String USERS_DIR = "security/users";
  static final String ROLES = "roles";
  private static final String JSON = ".json";

  private final ConfigStore store;

  UserStore(ConfigStore store) {
    this.store = store;
  }

  /** Whether the security config keeps the users in another store than this one. */
  public boolean isReadOnly() throws AdminException {
    return SiteSecurityManager.isExternalStore(store, SiteSecurityManager.USER_STORE_CONFIG);
  }

  private void checkWritable() throws AdminException {
    SiteSecurityManager.checkWritable(store, SiteSecurityManager.USER_STORE_CONFIG);
  }

  /** The user, or null when the site has no such user. */
  public User getUser(String username) throws AdminException {
    JSONObject json = read(username);
    // The store's files hold hashes, not clear passwords.
    return json == null ? null : User.fromJSONString(json.toString(), false);
  }

  public void addUser(User user) throws AdminException {
    checkWritable();
    ConfigStore.checkFileName("user", user.getUsername());
    // path() finds an existing file; a non-null path means the name is taken.
    if (path(user.getUsername()) != null) {
      throw new AdminException("User '" + user.getUsername() + "' already exists.");
    }
    JSONObject json = user.toStoreJSON();
    // A new user always starts with no roles.
    json.put(ROLES, new JSONArray());
    store.writeJSON(USERS_DIR + "/" + user.getUsername() + JSON, json);
  }

  /** Replaces the user's details; the roles stay, and so does the password when none is given. */
  public void updateUser(User user) throws AdminException {
    checkWritable();
    JSONObject existing = read(user.getUsername());
    if (existing == null) {
      throw new AdminException("There is no user '" + user.getUsername() + "'.");
    }
    JSONObject json = user.toStoreJSON();
    if (!user.hasPassword()) {
      // Without a new clear password, the stored hash is copied, because toStoreJSON of a user not
      // read from the store has none.
      json.putOpt(User.PASSWORD, existing.optString(User.PASSWORD, null));
    }
    // The roles come from the stored file, never from the given user.
    json.put(ROLES, existing.optJSONArray(ROLES) == null ? new JSONArray() : existing.optJSONArray(ROLES));
    store.writeJSON(path(user.getUsername()), json);
  }

  public void deleteUser(String username) throws AdminException {
    checkWritable();
    String path = path(username);
    if (path == null) {
      throw new AdminException("There is no user '" + username + "'.");
    }
    store.delete(path);
  }

  public long getTotalUsers() {
    return names().size();
  }

  /** Adds a page of users, in the order of their names; true when more follow. */
  public boolean getAllUsers(ArrayList<User> users, int startIndex, int pageSize) throws AdminException {
    List<String> names = names();
    // With 5 names, startIndex 2 and pageSize 2, names 2 and 3 are added and true is returned (4 <
    // 5). A start past the end adds nothing.
    for (int i = startIndex; i < Math.min(names.size(), startIndex + pageSize); i++) {
      users.add(getUser(names.get(i)));
    }
    return startIndex + pageSize < names.size();
  }

  /** Adds up to maxCount users whose names hold the filter, in any case; true when more match. */
  public boolean getAllUsers(ArrayList<User> users, String filter, int maxCount) throws AdminException {
    List<String> names = new ArrayList<String>();
    boolean more = RoleStore.filter(names(), names, filter, maxCount);
    for (String name : names) {
      users.add(getUser(name));
    }
    return more;
  }

  /** The user's file, or null. */
  JSONObject read(String username) throws AdminException {
    String path = path(username);
    return path == null ? null : store.readJSON(path);
  }

  String path(String username) {
    // A name that is not a valid file name has no path, so it reads as no user.
    return SiteSecurityManager.isFileName(username) ? store.find(USERS_DIR, username + JSON) : null;
  }

  private List<String> names() {
    return names(store, USERS_DIR);
  }

  /** The names of the {@code .json} files of a folder, without the extension, sorted in any case. */
  static List<String> names(ConfigStore store, String dir) {
    List<String> names = new ArrayList<String>();
    // list() gives null for a missing folder; that counts as no names.
    String[] files = store.getFile(dir).list();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].endsWith(JSON)) {
        names.add(files[i].substring(0, files[i].length() - JSON.length()));
      }
    }
    // A fixed order, so paging by index walks the same sequence while the files stay the same.
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return names;
  }
}
