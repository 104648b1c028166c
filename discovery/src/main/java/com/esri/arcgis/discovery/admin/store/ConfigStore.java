package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The site's config store: a folder of plain JSON files, one per thing, read fresh on every call.
 * Paths name files under the folder with '/' between the parts, such as
 * {@code system/directories/arcgiscache.json}. What a file holds is told by the class of the thing.
 * <p>
 * {@code site.json} also keeps the site's own credentials, {@code "siteKey"} and
 * {@code "sitePassword"}, made when the site is created: the account the site's machines and web
 * adaptors use among themselves.
 */
public class ConfigStore {
  /** The file whose presence makes the site configured. */
  public static final String SITE_FILE = "site.json";
  public static final String SITE_KEY = "siteKey";
  public static final String SITE_PASSWORD = "sitePassword";
  /** The settings of the token service (see {@link TokenManagerConfig}). */
  public static final String TOKEN_CONFIG_FILE = "security/token-config.json";
  /** The settings the site's web adaptors share (see {@link WebAdaptorConfig}). */
  public static final String WEB_ADAPTOR_CONFIG_FILE = "system/webadaptor-config.json";

  /** The folder of the server directories' files. */
  public static final String SERVER_DIRECTORIES = "system/directories";

  /**
   * The suffix of the files readAllJSON reads. The temporary files of writeJSON end in ".tmp", so
   * they are never read.
   */
  private static final String JSON = ".json";

  /** The fixed folder; null for the server's store, whose folder follows it when it is moved. */
  private final File rootDir;

  public ConfigStore(File rootDir) {
    this.rootDir = rootDir;
  }

  /** The server's store: its folder is {@link PathFinder#getConfigStoreDir()} at each call. */
  public ConfigStore() {
    this(null);
  }

  public File getRootDir() {
    // For the server's store, PathFinder is asked on every call, so a moved store is followed
    // without a new ConfigStore.
    return rootDir != null ? rootDir : new File(PathFinder.getConfigStoreDir());
  }

  /** The file of a path under the store; it need not exist. */
  public File getFile(String path) {
    // Paths use '/' on every platform. It becomes the platform's separator here, so
    // system/directories/a.json becomes system\directories\a.json on Windows.
    return new File(getRootDir(), path.replace('/', File.separatorChar));
  }

  /**
   * Refuses a name that cannot name its own file of the store: empty, with a path separator, or
   * starting with a dot.
   *
   * @param kind what is named, for the message
   */
  public static void checkFileName(String kind, String name) throws AdminException {
    // A leading dot refuses "." and ".." as well as hidden names. Both platforms' separators are
    // refused, so the name always stays one entry of its folder.
    if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
      throw new AdminException("Invalid " + kind + " name: " + name);
    }
  }

  /**
   * The path of a folder's entry by name: the exact name first, else one differing only in case;
   * null when there is none. Only real entries match, so a name cannot lead out of the folder.
   */
  public String find(String dirPath, String name) {
    File found = FileUtil.findChild(getFile(dirPath), name);
    // Uses the entry's name as it is on disk, so the path has the stored case, not the case asked
    // for.
    return found == null ? null : dirPath + "/" + found.getName();
  }

  /**
   * The JSON object of a file, or null when there is no such file.
   *
   * @throws AdminException when the file cannot be read or is not a JSON object
   */
  public JSONObject readJSON(String path) throws AdminException {
    File file = getFile(path);
    // A folder at the path also gives null, as a missing file does.
    if (!file.isFile()) {
      return null;
    }
    try {
      return new JSONObject(FileUtil.readFileAsString(file.getPath()));
    } catch (IOException | RuntimeException e) {
      throw new AdminException("Cannot read " + file + ": " + e.getMessage(), e);
    }
  }

  /**
   * The JSON objects of the {@code .json} files of a folder, in the order of their names; none when
   * there is no such folder.
   *
   * @throws AdminException when a file cannot be read
   */
  public List<JSONObject> readAllJSON(String dirPath) throws AdminException {
    // listFiles gives null for a missing or unreadable folder, which ends in an empty list.
    File[] files = getFile(dirPath).listFiles((dir, name) -> name.endsWith(JSON));
    List<JSONObject> objects = new ArrayList<JSONObject>();
    if (files != null) {
      // File order is the platform's order of path names: case-insensitive on Windows,
      // case-sensitive elsewhere.
      Arrays.sort(files);
      for (File file : files) {
        // A folder whose name ends in .json is skipped.
        if (file.isFile()) {
          objects.add(readJSON(dirPath + "/" + file.getName()));
        }
      }
    }
    return objects;
  }

  /**
   * Writes a file, making its folders. The text is written aside and moved in, so a reader never
   * sees half a file.
   *
   * @throws AdminException when the file cannot be written
   */
  public void writeJSON(String path, JSONObject json) throws AdminException {
    File file = getFile(path);
    Path temp = null;
    try {
      Files.createDirectories(file.getParentFile().toPath());
      // The temporary file sits in the target's own folder so the move stays on one file system.
      // Its name is the target's name with ".tmp" at the end, such as "site.json123.tmp".
      temp = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
      Files.write(temp, json.toString(2).getBytes(StandardCharsets.UTF_8));
      try {
        // With ATOMIC_MOVE, whether an existing file is replaced depends on the platform. The
        // fallback needs REPLACE_EXISTING, or the move fails when the file exists.
        Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      // Removes the temporary file so a failed write leaves nothing behind in the folder.
      try {
        if (temp != null) {
          Files.deleteIfExists(temp);
        }
      } catch (IOException ignored) {
        // the write failure is what is reported
      }
      throw new AdminException("Cannot write " + file + ": " + e.getMessage(), e);
    }
  }

  /**
   * Deletes a file, or a folder with all it holds.
   *
   * @return whether there was something to delete
   * @throws AdminException when it cannot be deleted
   */
  public boolean delete(String path) throws AdminException {
    File file = getFile(path);
    // A missing path gives false, not an error, so deleting twice does no harm.
    if (!file.exists()) {
      return false;
    }
    try {
      if (file.isDirectory()) {
        FileUtil.deleteDir(file.getPath());
      } else {
        Files.delete(file.toPath());
      }
    } catch (IOException e) {
      throw new AdminException("Cannot delete " + file + ": " + e.getMessage(), e);
    }
    return true;
  }

  /** Whether the store's folder is there to be read. */
  public boolean isConnected() {
    // False when the folder is missing or the path is a file. For the server's store, this is
    // checked at PathFinder's current folder.
    return getRootDir().isDirectory();
  }

  /**
   * The clusters of the site ({@code clusters/<name>.json}), in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public Cluster[] getAllClusters() throws AdminException {
    List<Cluster> clusters = new ArrayList<Cluster>();
    for (JSONObject json : readAllJSON(Cluster.CLUSTERS)) {
      // Goes through the text because Cluster is built from a string.
      clusters.add(Cluster.fromJSONString(json.toString()));
    }
    return clusters.toArray(new Cluster[0]);
  }

  /**
   * The registered server directories ({@code system/directories/<name>.json}) of one type, or of
   * every type for null, in the order of their file names.
   *
   * @throws AdminException when a file cannot be read
   */
  public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException {
    List<ServerDirectory> found = new ArrayList<ServerDirectory>();
    for (JSONObject json : readAllJSON(SERVER_DIRECTORIES)) {
      ServerDirectory directory = ServerDirectory.fromJSONString(json.toString());
      // A null type matches every directory.
      if (type == null || directory.getDirectoryType() == type) {
        found.add(directory);
      }
    }
    return found.toArray(new ServerDirectory[0]);
  }

  /** The site key, the user name of the site's own account; "" when the site has none. */
  public String getSiteKey() throws AdminException {
    return siteValue(SITE_KEY);
  }

  /** The site password, the password of the site's own account; "" when the site has none. */
  public String getSitePassword() throws AdminException {
    return siteValue(SITE_PASSWORD);
  }

  /**
   * The primary site administrator ({@code security/psa.json}, see {@link SiteSecurityManager}): its
   * name and whether it is disabled; a user with an empty name when the site has none.
   */
  public User getSuperUser() throws AdminException {
    JSONObject psa = readJSON(SiteSecurityManager.PSA_FILE);
    // A file without "username" gives the same empty name as a missing file.
    User user = new User(psa == null ? "" : psa.optString("username", ""));
    // Without the file, the user is never disabled.
    user.setDisabled(psa != null && psa.optBoolean(SiteSecurityManager.DISABLED, false));
    return user;
  }

  /** The settings of the token service; none set when the site has no such file. */
  public TokenManagerConfig getTokenManagerConfig() throws AdminException {
    JSONObject json = readJSON(TOKEN_CONFIG_FILE);
    // "{}" lets TokenManagerConfig build its own defaults when there is no file.
    return TokenManagerConfig.fromJSONString(json == null ? "{}" : json.toString());
  }

  /** The site's security configuration ({@link SiteSecurityManager#getSecurityConfig()}). */
  public SecurityConfig getSecurityConfig() {
    return new SiteSecurityManager(this).getSecurityConfig();
  }

  /** The settings the web adaptors share; without a shared key when the site has no such file. */
  public WebAdaptorConfig getWebAdaptorConfig() throws AdminException {
    JSONObject json = readJSON(WEB_ADAPTOR_CONFIG_FILE);
    // "{}" gives a config without a shared key when there is no file.
    return WebAdaptorConfig.fromJSONString(json == null ? "{}" : json.toString());
  }

  /** Whether the credentials are the site's own account ({@link #getSiteKey()}). */
  public boolean validateSiteCredentials(String username, String password) throws AdminException {
    // site.json is read once, so the key and the password come from the same content even if the
    // file is rewritten meanwhile.
    JSONObject site = readJSON(SITE_FILE);
    String key = siteValue(site, SITE_KEY);
    String sitePassword = siteValue(site, SITE_PASSWORD);
    // An empty key or password never validates, so a site without credentials cannot be entered
    // with empty strings. The user name must match exactly, case included. MessageDigest.isEqual
    // compares the passwords without stopping at the first differing byte.
    return username != null && password != null && !key.isEmpty() && !sitePassword.isEmpty()
        && key.equals(username)
        && MessageDigest.isEqual(sitePassword.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
  }

  /** Whether the credentials are those of the primary site administrator. */
  public boolean validateSuperUser(String username, String password) throws AdminException {
    SiteSecurityManager securityManager = new SiteSecurityManager(this);
    String superUser = securityManager.getSuperUserName();
    // Unlike the site key, the name matches ignoring case. A null name on either side fails before
    // validateUser is called.
    return username != null && superUser != null && superUser.equalsIgnoreCase(username)
        && securityManager.validateUser(username, password);
  }

  private String siteValue(String key) throws AdminException {
    return siteValue(readJSON(SITE_FILE), key);
  }

  private static String siteValue(JSONObject site, String key) {
    // A missing file and a missing key both give "".
    return site == null ? "" : site.optString(key, "");
  }
}
