package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The security of the site, over the {@code security/} folder of its config store in the layout that
 * the services web app's {@link com.esri.arcgis.discovery.security.manager.WebSecurityManager} reads
 * (see its header comment), so that a token made here is accepted there:
 * <pre>
 * security/config.json            the {@link SecurityConfig}
 * security/users/&lt;username&gt;.json  a {@link User}, with its password as a salted hash and its "roles"
 * security/roles/&lt;rolename&gt;.json  {"rolename":..., "privilege":"ACCESS"|"PUBLISH"|"ADMINISTER"}
 * security/psa.json               {"username":..., "disabled":false}: the primary site administrator,
 *                                 a user of users/ with the role primarySiteAdministrator (privilege
 *                                 ADMINISTER); while disabled it cannot log in
 * security/token-config.json      the {@link TokenManagerConfig}
 * security/token-key              the key of the site's tokens ({@link TokenManager})
 * </pre>
 * The files are read fresh on every call, user and role names matched in any case. Besides its
 * users, the site takes its own account (the config store's site key and password) as an
 * administrator. Members that declare no exception throw IllegalStateException when the files cannot
 * be read.
 */
public class SiteSecurityManager {
  static final String PSA_ROLE = "primarySiteAdministrator";
  private static final String CONFIG_FILE = "security/config.json";
  public static final String PSA_FILE = "security/psa.json";
  public static final String DISABLED = "disabled";
  private static final String ROLES_DIR = RoleStore.ROLES_DIR;
  private static final String JSON = ".json";
  private static final String ROLENAME = "rolename";
  private static final String TYPE = "type";
  static final String ROLE_STORE_CONFIG = "roleStoreConfig";
  static final String USER_STORE_CONFIG = "userStoreConfig";
  private static final String PRIVILEGE = "privilege";
  private static final String DESCRIPTION = "description";
  private static final String REQUEST_IP = "requestip";
  private static final String IP = "ip";

  private final ConfigStore store;

  public SiteSecurityManager(ConfigStore store) {
    this.store = store;
  }

  /** The config store the security is kept in. */
  public ConfigStore getConfigStore() {
    return store;
  }

  public UserStore getUserStore() {
    // A new store on each call, so nothing is cached between calls.
    return new UserStore(store);
  }

  public RoleStore getRoleStore() {
    return new RoleStore(store);
  }

  /** The security configuration ({@code security/config.json}); the defaults when there is none. */
  public SecurityConfig getSecurityConfig() {
    JSONObject config = read(CONFIG_FILE);
    return SecurityConfig.fromJSONString(config == null ? "{}" : config.toString(), null);
  }

  /** Whether the site is federated with a portal (authentication tier ARCGIS_PORTAL). */
  public boolean isFederatedServer() {
    return getSecurityConfig().getAuthTier() == AuthenticationTier.ARCGIS_PORTAL;
  }

  /** The name of the primary site administrator; empty when the site has none. */
  public String getSuperUserName() {
    return superUser().getUsername();
  }

  /**
   * Makes the user the primary site administrator, or updates the administrator's account: writes the
   * user's file with the administrator role among its roles, the role with privilege ADMINISTER, and
   * {@code security/psa.json}. A user given without a password keeps the one stored under that name.
   * When the administrator had another name, that user is removed.
   *
   * @throws AdminException for a name that cannot name a file (INVALID_USERNAME), no password for a
   *         new user (INVALID_PASSWORD), or when the files cannot be read or written
   */
  public void updateSuperUserAccount(User user) throws AdminException {
    String username = user.getUsername();
    // Checked first, since the name becomes part of a file path.
    if (!isFileName(username)) {
      throw new AdminException(AgsadminLogCode.INVALID_USERNAME);
    }
    String existingPath = store.find(UserStore.USERS_DIR, username + JSON);
    JSONObject existing = existingPath == null ? null : store.readJSON(existingPath);
    JSONObject userJson = user.toStoreJSON();
    if (!user.hasPassword()) {
      // Keep the stored hash. Without one, fail before anything is written.
      String hash = existing == null ? null : existing.optString(User.PASSWORD, null);
      if (hash == null) {
        throw new AdminException(AgsadminLogCode.INVALID_PASSWORD);
      }
      userJson.put(User.PASSWORD, hash);
    }
    // The user's other roles are kept, and the administrator role is added once, whatever its
    // stored case.
    List<String> roles = existing == null ? new ArrayList<String>() : RoleStore.roleNames(existing);
    if (!containsIgnoreCase(roles, PSA_ROLE)) {
      roles.add(PSA_ROLE);
    }
    userJson.put(UserStore.ROLES, new JSONArray(roles));

    JSONObject role = new JSONObject();
    role.put(ROLENAME, PSA_ROLE);
    role.put(PRIVILEGE, Privilege.ADMINISTER.name());
    role.put(DESCRIPTION, "The primary site administrator.");
    // Rewritten every time, so the role's privilege is reset to ADMINISTER even if it was changed.
    store.writeJSON(ROLES_DIR + "/" + PSA_ROLE + JSON, role);

    String userPath = UserStore.USERS_DIR + "/" + username + JSON;
    // Drop the file under the old spelling before writing, so that only one file holds this user
    // on a store whose names differ by case.
    if (existingPath != null && !existingPath.equals(userPath)) {
      // the same user under a name in other case
      store.delete(existingPath);
    }
    store.writeJSON(userPath, userJson);

    // This must come before psa.json is rewritten below, since it still reads the previous
    // administrator's name.
    String oldName = getSuperUserName();
    // Skip the same name in other case, because that file was just written. A stored name that
    // cannot name a file is never joined into a path.
    if (!oldName.isEmpty() && !oldName.equalsIgnoreCase(username) && isFileName(oldName)) {
      String oldPath = store.find(UserStore.USERS_DIR, oldName + JSON);
      if (oldPath != null) {
        store.delete(oldPath);
      }
    }
    JSONObject psa = new JSONObject();
    psa.put(User.USERNAME, username);
    // The disabled state carries over from the previous administrator, read before psa.json is
    // replaced.
    psa.put(DISABLED, store.getSuperUser().isDisabled());
    store.writeJSON(PSA_FILE, psa);
  }

  /** Lets the primary site administrator log in again. @throws AdminException when the site has none */
  public void enableSuperUserAccount() throws AdminException {
    setSuperUserDisabled(false);
  }

  /** Keeps the primary site administrator from logging in. @throws AdminException when the site has none */
  public void disableSuperUserAccount() throws AdminException {
    setSuperUserDisabled(true);
  }

  private void setSuperUserDisabled(boolean disabled) throws AdminException {
    JSONObject psa = store.readJSON(PSA_FILE);
    if (psa == null) {
      throw new AdminException("The site has no primary site administrator.");
    }
    psa.put(DISABLED, disabled);
    store.writeJSON(PSA_FILE, psa);
  }

  /**
   * Writes the security configuration; the keys of {@code security/config.json} that it does not
   * hold (those the services web app reads) stay. The services web app reads the new one at once.
   */
  public void updateSecurityConfig(SecurityConfig config) throws AdminException {
    JSONObject json = store.readJSON(CONFIG_FILE);
    if (json == null) {
      json = new JSONObject();
    }
    JSONObject update = config.toJSON();
    // Keys of the update overwrite those on file. Others, such as tokenServiceURL or
    // userStoreConfig, stay as they are.
    for (String key : update.keySet()) {
      json.put(key, update.get(key));
    }
    store.writeJSON(CONFIG_FILE, json);
    // Only after the write, so that the services web app sees the new file.
    refreshPermission();
  }

  /**
   * Writes the settings of the token service (see {@link TokenManager} for what they change).
   *
   * @throws AdminException for a short timeout that is not below the long one
   */
  public void updateTokenConfig(TokenManagerConfig config) throws AdminException {
    try {
      // Compared only when both timeouts are set. For example, short 60 with long 60 is refused. A
      // timeout that is not a number surfaces as NumberFormatException.
      if (config.getShortTimeout() != null && config.getLongTimeout() != null
          && config.getShortTimeout() >= config.getLongTimeout()) {
        throw new AdminException("The short token timeout must be below the long token timeout.");
      }
    } catch (NumberFormatException e) {
      throw new AdminException("A token timeout is not a number: " + e.getMessage());
    }
    store.writeJSON(ConfigStore.TOKEN_CONFIG_FILE, config.toJSON());
  }

  /**
   * Tests that the role and user stores can be reached: the built-in ones can; a store on another
   * host (LDAP, Windows) cannot, since there is none here.
   *
   * @param roleStore null for not tested
   * @param userStore null for not tested
   * @throws AdminException for a store that cannot be reached
   */
  public boolean testIdentityStoreConfig(IdentityStoreConfig roleStore, IdentityStoreConfig userStore)
      throws AdminException {
    for (IdentityStoreConfig config : new IdentityStoreConfig[] {roleStore, userStore}) {
      if (config != null && config.getType() != IdentityStoreType.BUILTIN) {
        throw new AdminException("The " + config.getType() + " identity store cannot be reached.");
      }
    }
    return true;
  }

  /**
   * Sets the role and user stores in {@code security/config.json} ("roleStoreConfig",
   * "userStoreConfig"), after testing them ({@link #testIdentityStoreConfig}).
   *
   * @param userStore null for the same as the role store
   * @throws AdminException for a store that cannot be reached
   */
  public void updateIdentityStore(IdentityStoreConfig roleStore, IdentityStoreConfig userStore)
      throws AdminException {
    // Tested before anything is written, so an unreachable store leaves the file as it was.
    // roleStore must not be null here, unlike in the test.
    testIdentityStoreConfig(roleStore, userStore);
    JSONObject json = store.readJSON(CONFIG_FILE);
    if (json == null) {
      json = new JSONObject();
    }
    json.put(ROLE_STORE_CONFIG, Collections.singletonMap(TYPE, roleStore.getType().name()));
    // Without a user store, the role store's type is written for both.
    json.put(USER_STORE_CONFIG, Collections.singletonMap(TYPE, (userStore == null ? roleStore : userStore).getType().name()));
    store.writeJSON(CONFIG_FILE, json);
  }

  /**
   * Sets the privilege of a role's users.
   *
   * @throws AdminException for an unknown role, or a privilege other than ADMINISTER, PUBLISH and ACCESS
   */
  public void assignPrivilege(String rolename, Privilege privilege) throws AdminException {
    // Privileges ranked below ACCESS cannot be given to a role.
    if (privilege.value() < Privilege.ACCESS.value()) {
      throw new AdminException("A role's privilege is ADMINISTER, PUBLISH or ACCESS, not " + privilege + ".");
    }
    RoleStore roles = getRoleStore();
    JSONObject role = roles.read(rolename);
    role.put(PRIVILEGE, privilege.name());
    roles.write(rolename, role);
  }

  /** The role's privilege; ACCESS when it has none. @throws AdminException for an unknown role */
  public Privilege getPrivilegeForRole(String rolename) throws AdminException {
    return Privilege.valueOf(getRoleStore().read(rolename).optString(PRIVILEGE, Privilege.ACCESS.name()));
  }

  /** Adds the names of the roles of the privilege (see {@link #getPrivilegeForRole}). */
  public void getRolesByPrivilege(List<String> roles, Privilege privilege) throws AdminException {
    for (String name : getRoleStore().names()) {
      // Each role's file is read again here, once per name.
      if (getPrivilegeForRole(name) == privilege) {
        roles.add(name);
      }
    }
  }

  /**
   * Whether the password is the user's: a user of the site whose stored salted hash it matches, or
   * the site's own account. The primary site administrator is refused while disabled.
   */
  public boolean validateUser(String username, String password) {
    if (username == null || password == null) {
      return false;
    }
    User psa = superUser();
    // Checked before any password, so a disabled administrator cannot get in through the site
    // account under the same name either. The name is matched in any case.
    if (psa.isDisabled() && username.equalsIgnoreCase(psa.getUsername())) {
      return false;
    }
    JSONObject user = readUser(username);
    if (user != null && User.matches(password, user.optString(User.PASSWORD, null))) {
      return true;
    }
    // An unknown user or a wrong password still gets a try against the site's own account.
    try {
      return store.validateSiteCredentials(username, password);
    } catch (AdminException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * The highest privilege of the user's roles (ACCESS for none); ADMINISTER for the site's own account.
   *
   * @throws AdminException for a user that does not exist, or when the files cannot be read
   */
  public Privilege computePrivilegeForUser(String username) throws AdminException {
    String siteKey = store.getSiteKey();
    // An exact, case-sensitive match. When the site has no key, nothing matches here.
    if (username != null && !siteKey.isEmpty() && username.equals(siteKey)) {
      return Privilege.ADMINISTER;
    }
    JSONObject user;
    try {
      user = username == null ? null : readUser(username);
      if (user != null) {
        return getPrivilegeForRoles(RoleStore.roleNames(user));
      }
    } catch (RuntimeException e) {
      throw new AdminException("Cannot read the privilege of user '" + username + "': " + e.getMessage());
    }
    // Also reached for a null name.
    throw new AdminException("There is no user '" + username + "'.");
  }

  /**
   * The highest privilege of the roles. A role without a file, or without a privilege, gives ACCESS;
   * so do no roles.
   *
   * @throws IllegalArgumentException for a role whose privilege has an unknown name
   */
  public Privilege getPrivilegeForRoles(List<String> roles) {
    Privilege highest = Privilege.ACCESS;
    for (String roleName : roles) {
      // A name that cannot name a file counts as ACCESS without touching the store.
      String path = isFileName(roleName) ? store.find(ROLES_DIR, roleName + JSON) : null;
      JSONObject role = path == null ? null : read(path);
      Privilege privilege = Privilege.valueOf(role == null ? "ACCESS" : role.optString(PRIVILEGE, "ACCESS"));
      // Order does not matter. For example, roles of ACCESS and PUBLISH give PUBLISH.
      if (privilege.value() > highest.value()) {
        highest = privilege;
      }
    }
    return highest;
  }

  /**
   * A token of the site for the user when the password is right ({@link #validateUser}); null when it
   * is not.
   *
   * @param client "referer" or "ip" with the url or address in id ("requestip" is "ip": the caller
   *        gives the request's address), or "referer:&lt;url&gt;" or "ip:&lt;address&gt;"; null or ""
   *        for a token usable from anywhere
   * @param expiration the token's lifetime in minutes; null for the default
   * @throws AdminException for a client of an unknown kind, an expiration that is not a number, or
   *         when the token key cannot be read or created
   */
  public Token generateToken(String username, String password, String client, String id, String expiration)
      throws AdminException {
    if (!validateUser(username, password)) {
      // A wrong password gives null, not an exception.
      return null;
    }
    TokenParams params = new TokenParams();
    params.setUsername(username);
    // "requestip" in any case becomes "ip". Other kinds pass as given, and the token manager
    // judges them.
    params.setClient(REQUEST_IP.equalsIgnoreCase(client) ? IP : client);
    params.setId(id);
    params.setExpires(expiration);
    try {
      return TokenManager.getInstance().generateToken(params);
    } catch (IOException | IllegalArgumentException e) {
      throw new AdminException("Cannot generate a token: " + e.getMessage());
    }
  }

  /** A user's file, or null when the site has no such user. */
  private JSONObject readUser(String username) {
    try {
      return getUserStore().read(username);
    } catch (AdminException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The primary site administrator ({@link ConfigStore#getSuperUser()}). */
  private User superUser() {
    try {
      return store.getSuperUser();
    } catch (AdminException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The file's JSON object, or null when there is no such file. */
  private JSONObject read(String path) {
    try {
      return store.readJSON(path);
    } catch (AdminException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Whether the users or roles (key "userStoreConfig" or "roleStoreConfig" of
   * {@code security/config.json}) are kept in a store other than the built-in one; then they cannot
   * be changed here.
   */
  static boolean isExternalStore(ConfigStore store, String key) throws AdminException {
    // With no file or no key, the store counts as built-in.
    JSONObject config = store.readJSON(CONFIG_FILE);
    JSONObject storeConfig = config == null ? null : config.optJSONObject(key);
    return storeConfig != null
        && IdentityStoreConfig.fromJSONString(storeConfig.toString()).getType() != IdentityStoreType.BUILTIN;
  }

  /** @throws AdminException when the users or roles of the key are kept in another store ({@link #isExternalStore}) */
  static void checkWritable(ConfigStore store, String key) throws AdminException {
    if (isExternalStore(store, key)) {
      throw new AdminException("The store of " + key + " is read-only.");
    }
  }

  /**
   * Makes changed permissions take effect in the services web app. It reads the permission files on
   * every request, and keeps only the tile handler's cached authorizations, which are dropped here
   * ({@link SoapConfigManager#clearSoapCache()}, which leaves it a services directory to look tiles up in).
   */
  public void refreshPermission() {
    SoapConfigManager.clearSoapCache();
  }

  /**
   * This machine's part of changing the security configuration: the services web app here takes it
   * up ({@link SoapConfigManager#clearSoapCache()}: its security manager made anew, its copies dropped).
   */
  public void updateSecurityConfigLocal() throws AdminException {
    SoapConfigManager.clearSoapCache();
  }

  /** This machine's part of changing the token settings; as {@link #updateSecurityConfigLocal}. */
  public void updateTokenConfigLocal() throws AdminException {
    updateSecurityConfigLocal();
  }

  /** This machine's part of changing permissions ({@link #refreshPermission}). */
  public void refreshPermissionLocal() throws AdminException {
    refreshPermission();
  }

  /** This machine's part of changing the identity stores; as {@link #updateSecurityConfigLocal}. */
  public void updateIdentityStoreLocal() throws AdminException {
    updateSecurityConfigLocal();
  }

  /** Whether a user or role name can name its file: not empty, no path separator, not "." or "..". */
  static boolean isFileName(String name) {
    // This keeps a name from reaching outside its folder.
    return name != null && !name.isEmpty() && name.indexOf('/') < 0 && name.indexOf('\\') < 0
        && !name.equals(".") && !name.equals("..");
  }

  static boolean containsIgnoreCase(List<String> list, String value) {
    for (String item : list) {
      if (item.equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }
}
