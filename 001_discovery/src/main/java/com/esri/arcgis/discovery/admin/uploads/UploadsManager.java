package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The items uploaded to the site, in its uploads directory (the first server directory of type
 * UPLOADS): one folder per item, named by its id, holding the item's file under its name.
 */
public class UploadsManager {
  private final SystemManager systemManager;

  public UploadsManager(ConfigStore store) {
    this.systemManager = new SystemManager(store.getRootDir());
  }

  /**
   * Stores an item's file.
   *
   * @return the item's id
   * @throws AdminException when the name is not a plain file name, the site has no uploads
   *         directory, or the file cannot be written
   */
  public String uploadItem(Item item, InputStream in) throws AdminException {
    ConfigStore.checkFileName("item", item.getItemName());
    String id = "i" + UUID.randomUUID().toString().replace("-", "");
    File file = new File(new File(uploadsDir(), id), item.getItemName());
    try {
      Files.createDirectories(file.getParentFile().toPath());
      Files.copy(in, file.toPath());
    } catch (IOException e) {
      throw new AdminException("Cannot write " + file + ": " + e.getMessage());
    }
    return id;
  }

  /** An item by its id, or null when there is none. */
  public Item getItem(String itemId) throws AdminException {
    File dir = itemDir(itemId);
    File[] files = dir == null ? null : dir.listFiles(File::isFile);
    if (files == null || files.length == 0) {
      return null;
    }
    Item item = new Item();
    item.setItemID(itemId);
    item.setItemName(files[0].getName());
    item.setPathOnServer(files[0].getPath());
    return item;
  }

  /** Deletes an item and its file. */
  public void deleteItem(String itemId) throws AdminException {
    File dir = itemDir(itemId);
    try {
      if (dir != null && dir.isDirectory()) {
        FileUtil.deleteDir(dir.getPath());
      }
    } catch (IOException e) {
      throw new AdminException("Cannot delete " + dir + ": " + e.getMessage());
    }
  }

  private File itemDir(String itemId) throws AdminException {
    ConfigStore.checkFileName("item", itemId);
    return new File(uploadsDir(), itemId);
  }

  private File uploadsDir() throws AdminException {
    ServerDirectory[] dirs = systemManager.getAllDirectories(ServerDirectoryType.UPLOADS);
    if (dirs.length == 0) {
      throw new AdminException("The site has no uploads directory.");
    }
    return new File(dirs[0].getDirectoryPath());
  }
}
