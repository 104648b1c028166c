package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The items of a server directory, the first of its type (UPLOADS for uploaded files, KML for
 * KMZ items): one folder an item, named by the item's id, holding the item's file and the entries
 * extracted from it; beside that folder, so that neither clashes with them, the item's JSON
 * {@code <id>.json} (see {@link Item}) and, while the file is sent in parts, the parts
 * {@code <id>.parts/<number>}. A file put in the directory itself is made an item by
 * {@link #registerItem(String, String)}.
 */
public class UploadsManager {
  /**
   * These suffixes are added to an item's folder name to name its JSON file and its parts folder.
   * A folder only counts as an item while its JSON is beside it (see itemFolder).
   */
  private static final String ITEM_FILE = ".json";
  private static final String PARTS = ".parts";

  private final SystemManager systemManager;
  private final ServerDirectoryType type;

  public UploadsManager(SystemManager systemManager, ServerDirectoryType type) {
    this.systemManager = systemManager;
    this.type = type;
  }

  /** The items, in the order of their ids. */
  public Item[] getAllItems() throws AdminException {
    List<Item> items = new ArrayList<Item>();
    // Every entry of the directory is tried, the .json files and .parts folders too. Entries for
    // which read gives null are skipped.
    for (File folder : FileUtil.listSorted(directory())) {
      Item item = read(folder);
      if (item != null) {
        items.add(item);
      }
    }
    return items.toArray(new Item[0]);
  }

  /** The item of an id (without regard to case); null when there is none. */
  public Item getItem(String itemId) throws AdminException {
    // This is the same lookup as itemFolder, but without the JSON check and without an exception.
    // A null id gives null.
    File folder = itemId == null ? null : FileUtil.findChild(directory(), itemId);
    return folder == null ? null : read(folder);
  }

  /** The item's folder, where its file is. */
  public String getItemDirectory(Item item) throws AdminException {
    return itemFolder(item.getItemID()).getPath();
  }

  /**
   * Makes an item of a file: a new folder with the stream's bytes under the item's name and the
   * item's JSON. The item gets its id and path on the server; the stream is closed.
   *
   * @return the new item's id
   * @throws AdminException for a name that is not a plain file name, or when a file cannot be written
   */
  public String uploadItem(Item item, InputStream stream) throws AdminException {
    // Try-with-resources closes the caller's stream on every path, also when the name check fails.
    try (InputStream in = stream) {
      // The name is checked before any folder is made.
      ConfigStore.checkFileName("item", item.getItemName());
      File folder = newFolder(item);
      Files.copy(in, new File(folder, item.getItemName()).toPath());
      // The JSON is written last; until it exists, itemFolder does not accept the new folder as an
      // item.
      write(item);
      return item.getItemID();
    } catch (IOException e) {
      throw error("Cannot write the item " + item.getItemName(), e);
    }
  }

  /**
   * Makes an item of a file in the server directory itself: the file is moved into a new item's
   * folder; the item is dated now and committed.
   *
   * @return the new item's id
   * @throws AdminException when the directory holds no such file, or it cannot be moved
   */
  public String registerItem(String name, String description) throws AdminException {
    // The name is checked before it is joined to the directory's path.
    ConfigStore.checkFileName("item", name);
    File file = new File(directory(), name);
    if (!file.isFile()) {
      throw new AdminException("There is no file " + name + " in the " + type + " directory.");
    }
    Item item = new Item();
    item.setItemName(name);
    item.setDescription(description);
    item.setDate(System.currentTimeMillis());
    item.setCommitted(true);
    try {
      // newFolder gives the item its id and pathOnServer, which write below needs.
      Files.move(file.toPath(), new File(newFolder(item), name).toPath());
    } catch (IOException e) {
      throw error("Cannot register " + file, e);
    }
    write(item);
    return item.getItemID();
  }

  /** The numbers of the parts sent for an item and not yet committed, in order. */
  public String[] listItemParts(String itemId) throws AdminException {
    // list() gives null when there is no parts folder: no part was sent, or the item was committed
    // since.
    String[] parts = partsFolder(itemFolder(itemId)).list();
    if (parts == null) {
      return new String[0];
    }
    // The sort is numeric, so "10" comes after "9", not after "1". Part files are only ever named
    // by number(), so parseInt finds numbers here.
    Arrays.sort(parts, Comparator.comparingInt(Integer::parseInt));
    return parts;
  }

  /**
   * Keeps a part of an item's file until the item is committed, over a part of the same number;
   * the item is not committed until then. The stream is closed.
   *
   * @throws AdminException for an unknown item, a part that is not a number, or when the part
   *         cannot be written
   */
  public void uploadPart(String itemId, String partNumber, InputStream stream) throws AdminException {
    try (InputStream in = stream) {
      File folder = itemFolder(itemId);
      // number() normalises the name, so "007" and "7" both land on the file 7. A part that is not
      // a number is refused before anything is written.
      File part = new File(partsFolder(folder), String.valueOf(number(partNumber)));
      // The parts folder is made with the first part.
      Files.createDirectories(part.getParentFile().toPath());
      Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
      Item item = read(folder);
      // The item is marked uncommitted on every part, also after an earlier commit.
      item.setCommitted(false);
      write(item);
    } catch (IOException e) {
      throw error("Cannot write the part " + partNumber + " of the item " + itemId, e);
    }
  }

  /**
   * Joins the parts of an item, in the order given, into the item's file, which they replace, and
   * drops the parts; the item is then committed.
   *
   * @param parts the part numbers, each entry one number or a comma list; null for all the parts
   *        sent, in the order of their numbers
   * @param unused callers pass null
   * @throws AdminException for an unknown item, no parts, a part that is not a number or was never
   *         sent, or when the file cannot be written
   */
  public void commitItem(String itemId, String[] parts, Object unused) throws AdminException {
    File folder = itemFolder(itemId);
    File partsFolder = partsFolder(folder);
    List<File> files = new ArrayList<File>();
    // Null means every part sent, in numeric order. Each entry may be a comma list: {"1,2","3"}
    // joins parts 1, 2 and 3. A number given twice is joined twice.
    for (String entry : parts != null ? parts : listItemParts(itemId)) {
      for (String number : entry.split(",")) {
        File part = new File(partsFolder, String.valueOf(number(number.trim())));
        if (!part.isFile()) {
          throw new AdminException("The part " + number.trim() + " of the item " + itemId + " was never sent.");
        }
        files.add(part);
      }
    }
    if (files.isEmpty()) {
      throw new AdminException("The item " + itemId + " has no parts to commit.");
    }
    Item item = read(folder);
    Path joined = null;
    try {
      // The joined file is built in the parts folder. It is moved over the item's file only once
      // every part is copied, so a failed join leaves the old file in place.
      joined = Files.createTempFile(partsFolder.toPath(), null, null);
      try (OutputStream out = Files.newOutputStream(joined)) {
        for (File part : files) {
          Files.copy(part.toPath(), out);
        }
      }
      Files.move(joined, new File(folder, item.getItemName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      FileUtil.deleteDir(partsFolder.getPath());
    } catch (IOException e) {
      throw error("Cannot commit the item " + itemId, e);
    }
    // Committed is saved only after the file is moved and the parts are dropped; a failure above
    // leaves the JSON as it was.
    item.setCommitted(true);
    write(item);
  }

  /** Deletes an item's folder with all it holds, its parts and its JSON. */
  public void deleteItem(String itemId) throws AdminException {
    File folder = itemFolder(itemId);
    ConfigStore directory = new ConfigStore(folder.getParentFile());
    // The parts go first and the JSON last, so itemFolder still accepts the id until the very end.
    directory.delete(folder.getName() + PARTS);
    directory.delete(folder.getName());
    directory.delete(folder.getName() + ITEM_FILE);
  }

  private File directory() throws AdminException {
    // Only the first directory of the type is used.
    ServerDirectory[] directories = systemManager.getAllDirectories(type);
    if (directories.length == 0) {
      throw new AdminException("The site has no " + type + " server directory.");
    }
    return new File(directories[0].getDirectoryPath());
  }

  private File itemFolder(String itemId) throws AdminException {
    File folder = itemId == null ? null : FileUtil.findChild(directory(), itemId);
    // A folder found without its JSON beside it is not an item, and a null id never is.
    if (folder == null || !new File(folder.getParentFile(), folder.getName() + ITEM_FILE).isFile()) {
      throw new AdminException("There is no item " + itemId + ".");
    }
    return folder;
  }

  /** Gives the item a new id and makes its folder. */
  private File newFolder(Item item) throws AdminException {
    // The id is "i" followed by the UUID's 32 hex digits without dashes, 33 characters in all.
    // mkdirs gives false for a folder that already exists, so a clash is reported rather than
    // shared.
    item.itemID = "i" + UUID.randomUUID().toString().replace("-", "");
    File folder = new File(directory(), item.itemID);
    if (!folder.mkdirs()) {
      throw new AdminException("Cannot make the folder " + folder + ".");
    }
    item.pathOnServer = folder.getPath();
    return folder;
  }

  private static File partsFolder(File folder) {
    return new File(folder.getParentFile(), folder.getName() + PARTS);
  }

  private static Item read(File folder) throws AdminException {
    JSONObject json = new ConfigStore(folder.getParentFile()).readJSON(folder.getName() + ITEM_FILE);
    if (json == null) {
      return null;
    }
    Item item = Item.fromJSON(json);
    // The path comes from where the folder is, not from the stored JSON.
    item.pathOnServer = folder.getPath();
    return item;
  }

  private static void write(Item item) throws AdminException {
    File folder = new File(item.getPathOnServer());
    new ConfigStore(folder.getParentFile()).writeJSON(folder.getName() + ITEM_FILE, Item.toJSON(item));
  }

  /**
   * parseInt accepts a sign, so "-1" and "+3" pass; spaces do not, which is why commitItem trims
   * each number.
   */
  private static int number(String partNumber) throws AdminException {
    try {
      return Integer.parseInt(partNumber);
    } catch (NumberFormatException e) {
      throw new AdminException("The part number " + partNumber + " is not a number.");
    }
  }

  private static AdminException error(String message, IOException cause) {
    return new AdminException(message + ": " + cause.getMessage(), cause);
  }
}
