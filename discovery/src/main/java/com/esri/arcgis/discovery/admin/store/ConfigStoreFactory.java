package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The connection of this server to its config store. The store is the folder of the setting
 * {@code arcgis.configstore}, else that of the saved connection ({@link PathFinder#getConfigStoreDir()});
 * the server saves its connection, with the status of the site on it, in
 * {@code <etc>/config-store-connection.json} when it creates or joins a site or moves its store,
 * and drops it when the site is deleted.
 */
public class ConfigStoreFactory {
  /** A site is being created or joined on the store. */
  public static final String CREATING = "CREATING";
  /** The site on the store is ready. */
  public static final String READY = "READY";

  /** A connection to this server's store folder; {@code create} makes the folder when it is missing. */
  public static ConfigStoreConnection getDefaultConnection(boolean create) {
    File dir = new File(PathFinder.getConfigStoreDir());
    if (create) {
      dir.mkdirs();
    }
    ConfigStoreConnection connection = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
    // Absolute, so the saved connection does not depend on the working directory of a later run.
    connection.setConnectionString(dir.getAbsolutePath());
    return connection;
  }

  /**
   * The saved connection, or null when the server has none.
   *
   * @throws IOException when the file cannot be read
   * @throws org.json.JSONException when it is not a connection
   */
  public static ConfigStoreConnection getConfigStoreConnection() throws IOException {
    File file = connectionFile();
    // A missing file, or a folder of that name, reads as no connection rather than an error.
    return file.isFile() ? ConfigStoreConnection.fromJSONString(FileUtil.readFileAsString(file.getPath())) : null;
  }

  /** Drops the saved connection. */
  public static void deleteConfigStoreConnection() throws IOException {
    // No error when nothing was saved, so deleting twice is harmless.
    Files.deleteIfExists(connectionFile().toPath());
  }

  /** Saves the connection with the given status ({@link #CREATING} or {@link #READY}). */
  public static void saveConfigStoreConnection(ConfigStoreConnection connection, String status) throws IOException {
    // The status is set on the caller's object itself, which carries it after the save.
    connection.setStatus(status);
    File file = new File(PathFinder.getEtcDir(true), PathFinder.CONFIG_STORE_CONNECTION_FILE);
    // Files.write with no options creates or truncates, so each save replaces the whole earlier
    // connection.
    Files.write(file.toPath(), ConfigStoreConnection.toJSON(connection).toString(2).getBytes(StandardCharsets.UTF_8));
  }

  private static File connectionFile() {
    return new File(PathFinder.getEtcDir(false), PathFinder.CONFIG_STORE_CONNECTION_FILE);
  }
}
