package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A folder the site registers for one use, such as the search indexes (INDEX). In the config
 * store it is {@code system/directories/<name>.json}:
 * {@code {"name":..,"physicalPath":..,"directoryType":"INDEX","virtualPath":..,"description":..,
 * "cleanupMode":"NONE","maxFileAge":0}}.
 */
public class ServerDirectory {
  private static final String NAME = "name";
  private static final String PHYSICAL_PATH = "physicalPath";
  private static final String DIRECTORY_TYPE = "directoryType";
  private static final String VIRTUAL_PATH = "virtualPath";
  private static final String DESCRIPTION = "description";
  private static final String CLEANUP_MODE = "cleanupMode";
  private static final String MAX_FILE_AGE = "maxFileAge";
  private static final String DIRECTORIES = "directories";

  private final String name;
  private final String directoryPath;
  private final ServerDirectoryType directoryType;
  private String virtualPath;
  private String description;
  private ServerDirectoryCleanupMode cleanupMode;
  private long maxFileAge;

  public ServerDirectory(String name, String directoryPath, ServerDirectoryType directoryType) {
    this.name = name;
    this.directoryPath = directoryPath;
    this.directoryType = directoryType;
  }

  /** Reads a directory from its JSON; the type and cleanup mode are matched without regard to case. */
  public static ServerDirectory fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // The name and path are null when absent. The type is required: a missing key or unknown name
    // throws.
    ServerDirectory directory = new ServerDirectory(object.optString(NAME, null), object.optString(PHYSICAL_PATH, null),
        ServerDirectoryType.valueOf(StringUtil.normalize(object.getString(DIRECTORY_TYPE), StringUtil.UPPER)));
    directory.virtualPath = object.optString(VIRTUAL_PATH, null);
    directory.description = object.optString(DESCRIPTION, null);
    // With no cleanup mode the field stays null rather than NONE, and toJSON leaves it out again.
    String cleanupMode = object.optString(CLEANUP_MODE, null);
    if (cleanupMode != null) {
      directory.cleanupMode = ServerDirectoryCleanupMode.valueOf(StringUtil.normalize(cleanupMode, StringUtil.UPPER));
    }
    // A missing max file age reads as 0.
    directory.maxFileAge = object.optLong(MAX_FILE_AGE, 0);
    return directory;
  }

  /** The directory as its config store file keeps it. */
  public static JSONObject toJSON(ServerDirectory directory) {
    JSONObject object = new JSONObject();
    object.putOpt(NAME, directory.name);
    object.putOpt(PHYSICAL_PATH, directory.directoryPath);
    // Throws for a directory built with a null type.
    object.put(DIRECTORY_TYPE, directory.directoryType.name());
    object.putOpt(VIRTUAL_PATH, directory.virtualPath);
    object.putOpt(DESCRIPTION, directory.description);
    if (directory.cleanupMode != null) {
      object.put(CLEANUP_MODE, directory.cleanupMode.name());
    }
    object.put(MAX_FILE_AGE, directory.maxFileAge);
    return object;
  }

  /** {@code {"directories":[<directory>,..]}}. */
  public static JSONObject toJSON(ServerDirectory[] directories) {
    JSONArray array = new JSONArray();
    for (ServerDirectory directory : directories) {
      array.put(toJSON(directory));
    }
    JSONObject object = new JSONObject();
    object.put(DIRECTORIES, array);
    return object;
  }

  public String getName() {
    return name;
  }

  /** The physical path of the folder. */
  public String getDirectoryPath() {
    return directoryPath;
  }

  public ServerDirectoryType getDirectoryType() {
    return directoryType;
  }

  public void setVirtualPath(String virtualPath) {
    this.virtualPath = virtualPath;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** How the files are cleaned up; null when it is not set (no cleanup). */
  public ServerDirectoryCleanupMode getCleanupMode() {
    return cleanupMode;
  }

  public void setCleanupMode(ServerDirectoryCleanupMode cleanupMode) {
    this.cleanupMode = cleanupMode;
  }

  /** How old, in minutes, a file may get before the cleanup removes it. */
  public void setMaxFileAge(long maxFileAge) {
    this.maxFileAge = maxFileAge;
  }

  public long getMaxFileAge() {
    return maxFileAge;
  }

  /**
   * Cleans the folder as the cleanup mode says: with TIME_ELAPSED_SINCE_LAST_MODIFIED, deletes the
   * files under it, at any depth, last modified longer than the max file age ago; otherwise does
   * nothing.
   *
   * @throws AdminException when the folder does not exist or a file cannot be deleted
   */
  public void clean() throws AdminException {
    File folder = new File(directoryPath);
    // Checked before the mode, so a missing folder fails even when there is nothing to clean.
    if (!folder.isDirectory()) {
      throw new AdminException("The folder " + directoryPath + " of the server directory " + name + " does not exist.");
    }
    if (cleanupMode != ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED) {
      return;
    }
    // Minutes to milliseconds: a max file age of 60 gives 3,600,000 ms, so files untouched for
    // over an hour go. With 0, every file modified before now goes.
    long oldest = System.currentTimeMillis() - maxFileAge * 60000L;
    List<Path> files = new ArrayList<Path>();
    // try-with-resources closes the walk's open directories, also on failure.
    try (Stream<Path> walk = Files.walk(folder.toPath())) {
      // All paths are collected first and deleted after, so the walk never reads a tree it is
      // changing. Folders are never deleted, only regular files.
      walk.filter(Files::isRegularFile).forEach(files::add);
      for (Path file : files) {
        // Strictly older: a file exactly at the cutoff stays.
        if (Files.getLastModifiedTime(file).toMillis() < oldest) {
          // The first failure stops the clean; files deleted before it stay deleted. A file that
          // vanished meanwhile also fails here.
          Files.delete(file);
        }
      }
    } catch (IOException e) {
      throw new AdminException("Cannot clean the server directory " + name + ": " + e.getMessage(), e);
    }
  }
}
