package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The system part of a site, read fresh from the config store: {@code system/properties.json} and
 * the server directories in {@code system/directories/}.
 */
public class SystemManager {
  private final File systemDir;

  /** @param configStoreDir the root folder of the config store */
  public SystemManager(File configStoreDir) {
    this.systemDir = new File(configStoreDir, "system");
  }

  /**
   * The system properties; empty when the site has none.
   *
   * @throws UncheckedIOException when the file cannot be read
   */
  public SystemProperties getProperties() {
    File file = new File(systemDir, "properties.json");
    return new SystemProperties(file.isFile() ? read(file) : "{}");
  }

  /**
   * The registered directories of one type, in the order of their file names.
   *
   * @throws UncheckedIOException when a file cannot be read
   */
  public ServerDirectory[] getAllDirectories(ServerDirectoryType type) {
    File[] files = new File(systemDir, "directories").listFiles((dir, name) -> name.endsWith(".json"));
    List<ServerDirectory> found = new ArrayList<ServerDirectory>();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        ServerDirectory directory = ServerDirectory.fromJSONString(read(file));
        if (directory.getDirectoryType() == type) {
          found.add(directory);
        }
      }
    }
    return found.toArray(new ServerDirectory[0]);
  }

  private static String read(File file) {
    try {
      return FileUtil.readFileAsString(file.getPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
