package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The security check of one web service request: {@link #authenticate(String...)} finds the user
 * from the request's token, {@link #authorize(Resource, Privilege)} checks the user's roles against
 * the permissions of a folder or service.
 * <p>
 * The token is the request's {@code token} parameter (name in any case), checked by
 * {@link TokenManager}. No token means an anonymous caller. The files read, under the config store
 * ({@link PathFinder#getConfigStoreDir()}), fresh on every request, names matched in any case:
 * <pre>
 * security/users/&lt;username&gt;.json   {"username":"alice","password":"&lt;salted hash; not read here&gt;",
 *                                   "roles":["editors"]}
 * security/roles/&lt;rolename&gt;.json   {"rolename":"editors","privilege":"ACCESS"|"PUBLISH"|"ADMINISTER"}
 *                                  (read by SiteSecurityManager.getPrivilegeForRoles)
 * security/permissions/folder.json                          the root folder
 * security/permissions/&lt;folder&gt;/folder.json                 a folder
 * security/permissions/[&lt;folder&gt;/]&lt;name&gt;.&lt;Type&gt;.json     a service, e.g. Maps/Roads.MapServer.json
 *     {"principals":["esriEveryone" and/or role names]}
 * </pre>
 * A service without a permission file has its folder's, a folder without one the root's. Users with a
 * PUBLISH or ADMINISTER role may access everything; others only what a permission opens to
 * esriEveryone or to one of their roles, so with no permission file at all only they may.
 */
public class WebSecurityManager {
  private static final String EVERYONE = SpecialRoles.esriEveryone.name();
  private static final String TOKEN = "token";
  private static final String USERS = "security/users";
  private static final String PERMISSIONS = "security/permissions";
  private static final String FOLDER_FILE = "folder.json";

  private final HttpServletRequest request;
  private String user = null;
  private List<String> roles = Collections.emptyList();
  private Privilege privilege = null;

  /** The response is not written here: the callers answer with the exception's error code. */
  public WebSecurityManager(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
  }

  /**
   * Nothing to recreate: no security state is kept between requests, the files are read on each
   * one. The callers of a cache clear empty the wsh caches themselves.
   */
  public static void initialize() {
  }

  /**
   * Finds the user of the request's token, with the user's roles. A request without a token stays
   * anonymous; whether that is enough is {@link #authorize}'s to say.
   *
   * @param ignored no caller passes any
   * @throws WebSecurityManagerException 498 for an invalid or expired token, or the token of a user
   *         that does not exist; -1 when the token key or the user's files cannot be read
   */
  public void authenticate(String... ignored) throws WebSecurityManagerException {
    // Reset before anything can throw, so a failed check leaves an anonymous caller, not the
    // previous user.
    user = null;
    roles = Collections.emptyList();
    privilege = null;
    String token = getToken();
    if (token == null) {
      return;
    }

    TokenParams params;
    try {
      params = TokenManager.getInstance().validateToken(token, getRequestParams());
    } catch (ExpiredTokenException e) {
      throw new WebSecurityManagerException(498, e.getMessage());
    } catch (InvalidTokenException e) {
      // One message for every invalid token, so the reply does not say what was wrong with it.
      throw new WebSecurityManagerException(498, "Invalid token.");
    } catch (IOException | RuntimeException e) {
      throw failure(e);
    }

    try {
      JSONObject userJson = readJSON(store(), USERS, params.getUsername() + ".json");
      // A valid token of a user whose file is gone counts as an invalid token (498), not as a
      // failure of the check.
      if (userJson == null) {
        throw new WebSecurityManagerException(498, "Invalid token: there is no user '" + params.getUsername() + "'.");
      }
      List<String> userRoles = new ArrayList<String>();
      JSONArray roleNames = userJson.optJSONArray("roles");
      // A user file without a roles array gives an empty list.
      for (int i = 0; roleNames != null && i < roleNames.length(); i++) {
        userRoles.add(roleNames.getString(i));
      }
      // Set only after everything was read, so a failure midway leaves the caller anonymous.
      user = params.getUsername();
      roles = userRoles;
      privilege = SiteManager.getInstance().getSecurityManager().getPrivilegeForRoles(userRoles);
    } catch (AdminException | RuntimeException e) {
      throw failure(e);
    }
  }

  /**
   * Lets the request through to the resource, or refuses it.
   *
   * @param required a privilege the user must also hold; null for access alone
   * @throws WebSecurityManagerException when the caller may not access the resource: 499 for an
   *         anonymous caller, 403 for a user; -1 when a permission file cannot be read
   */
  public void authorize(Resource resource, Privilege required) throws WebSecurityManagerException {
    // Checked before the publisher shortcut, so even a publisher needs the required privilege.
    // Privileges compare by value: a higher one meets a lower requirement.
    if (required != null && (privilege == null || privilege.value() < required.value())) {
      throw denied(resource);
    }
    // Publishers and administrators pass without any permission file being read.
    if (isUserPublisher()) {
      return;
    }
    List<String> principals;
    try {
      principals = getPrincipals(resource);
    } catch (AdminException | RuntimeException e) {
      throw failure(e);
    }
    // Matched in any case. An esriEveryone entry opens the resource to anonymous callers too.
    for (String principal : principals) {
      if (principal.equalsIgnoreCase(EVERYONE)) {
        return;
      }
      for (String role : roles) {
        if (principal.equalsIgnoreCase(role)) {
          return;
        }
      }
    }
    // Reached with no permission file at all, or with one that has no matching principal.
    throw denied(resource);
  }

  /**
   * The request's token: TileHandler caches "service:token" pairs that passed the check, and marks a
   * service anonymous when a request without one passed. Null when there is no token.
   */
  public String getAuthenticationKeyForFasterTileValidations() {
    return getToken();
  }

  /** The authenticated user's name, or null for an anonymous caller. */
  public String getUser() {
    return user;
  }

  /** The user's role names; empty for an anonymous caller. */
  public List<String> getRoles() {
    return roles;
  }

  /** The user's role names joined with commas. */
  public String getRolesAsString() {
    return String.join(",", roles);
  }

  public boolean isUserAdmin() {
    return privilege == Privilege.ADMINISTER;
  }

  /** True for publishers and administrators. */
  public boolean isUserPublisher() {
    return privilege != null && privilege.value() >= Privilege.PUBLISH.value();
  }

  private String getToken() {
    String token = request.getParameter(TOKEN);
    if (token == null) {
      // Fallback for a parameter named Token, TOKEN and so on; the first match in the map's order
      // wins.
      for (String name : request.getParameterMap().keySet()) {
        if (name.equalsIgnoreCase(TOKEN)) {
          token = request.getParameter(name);
          break;
        }
      }
    }
    // A blank token counts as none, so the caller stays anonymous rather than getting a 498.
    return token == null || token.trim().isEmpty() ? null : token.trim();
  }

  private RequestParams getRequestParams() {
    RequestParams params = new RequestParams();
    params.setReferer(request.getHeader("Referer"));
    params.setRemoteIPAddr(request.getRemoteAddr());
    params.setxForwardedFor(request.getHeader("X-Forwarded-For"));
    return params;
  }

  /** The principals of the nearest permission file: the service's, its folder's, the root's. */
  private static List<String> getPrincipals(Resource resource) throws AdminException {
    ConfigStore store = store();
    // Null when the folder has no permission directory.
    String folderDir = resource.getFolder() == null ? null : store.find(PERMISSIONS, resource.getFolder());
    // In a folder without a permission directory, serviceDir is null. The service's own file is
    // then skipped and the root's applies.
    String serviceDir = resource.getFolder() == null ? PERMISSIONS : folderDir;
    JSONObject permission = null;
    if (resource.getServiceName() != null) {
      // A service without a type looks for <name>.json, e.g. Roads.json.
      String type = resource.getType() == null ? "" : "." + resource.getType();
      permission = readJSON(store, serviceDir, resource.getServiceName() + type + ".json");
    }
    if (permission == null && folderDir != null) {
      permission = readJSON(store, folderDir, FOLDER_FILE);
    }
    if (permission == null) {
      permission = readJSON(store, PERMISSIONS, FOLDER_FILE);
    }
    List<String> principals = new ArrayList<String>();
    JSONArray array = permission == null ? null : permission.optJSONArray("principals");
    for (int i = 0; array != null && i < array.length(); i++) {
      principals.add(array.getString(i));
    }
    return principals;
  }

  /** The site's store, at the folder it is in for this call. */
  private static ConfigStore store() {
    // Made anew on each call, so a changed config store directory takes effect at once.
    return new ConfigStore(new File(PathFinder.getConfigStoreDir()));
  }

  /** The JSON object of the folder's file with the given name, in any case; null when there is none. */
  private static JSONObject readJSON(ConfigStore store, String dirPath, String name) throws AdminException {
    String path = dirPath == null ? null : store.find(dirPath, name);
    return path == null ? null : store.readJSON(path);
  }

  private WebSecurityManagerException denied(Resource resource) {
    if (user == null) {
      // An anonymous caller is asked for a token (499); a known user is refused outright (403).
      return new WebSecurityManagerException(499, "Token required.");
    }
    return new WebSecurityManagerException(HttpServletResponse.SC_FORBIDDEN, "User '" + user + "' may not access '" + resource + "'.");
  }

  private static WebSecurityManagerException failure(Exception cause) {
    // -1 marks a failure of the check itself, not a refusal. The original exception is kept as the
    // cause.
    WebSecurityManagerException e = new WebSecurityManagerException(-1, "The security check failed: " + cause.getMessage());
    e.initCause(cause);
    return e;
  }
}
